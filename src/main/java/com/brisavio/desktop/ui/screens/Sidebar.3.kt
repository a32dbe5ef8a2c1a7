package com.brisavio.desktop.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import com.brisavio.desktop.core.VpnServer

/**
 * Анимация списка серверов с откладыванием удаления.
 *
 * 1. Новый сервер появляется с entry-анимацией (fade + scale 0.94→1 + expand). Серверы из
 *    первого пакета сразу видны, без анимации.
 * 2. Исчезнувший сервер остаётся на своём месте и плавно схлопывается (fade + scale 1→0.94 +
 *    shrink), после чего физически убирается из списка.
 */
@Composable
private fun AnimatedServerColumn(
    servers: List<VpnServer>,
    row: @Composable (VpnServer) -> Unit,
) {
    // [shown] — то, что реально рисуется. Включает серверы, которые уже ушли из списка, но ещё
    // проигрывают exit-анимацию. [firstComposition] отделяет первый пакет (без анимации) от
    // последующих.
    val shown = remember {
        mutableStateListOf<Shown>()
    }
    // A plain array rather than state, so flipping the flag never triggers recomposition; it only
    // decides how later-created states start.
    val firstComposition = remember { booleanArrayOf(true) }

    // При каждом изменении входного списка синхронизируем shown с пришедшим.
    LaunchedEffect(servers) {
        val incomingIds = servers.mapTo(HashSet()) { it.id }
        val now = shown.associateBy { it.server.id }

        // Новый порядок: серверы в том порядке, в каком приходят, с переиспользованием
        // существующего состояния анимации.
        val rebuilt = servers.mapTo(ArrayList()) { server ->
            val existing = now[server.id]
            val state =
                existing?.state
                    ?: MutableTransitionState(firstComposition[0]).also { it.targetState = true }
            Shown(server, state)
        }
        // Серверы, ушедшие из ответа, вставляем на их старую позицию с targetState=false —
        // exit-анимация проиграется в том же месте, а удаление произойдёт после её завершения.
        shown.forEachIndexed { oldIndex, prev ->
            if (prev.server.id !in incomingIds) {
                prev.state.targetState = false
                // Clamped because the rebuilt list can be shorter: old index 4 with two incoming
                // servers inserts at index 2, the end.
                val insertAt = oldIndex.coerceAtMost(rebuilt.size)
                rebuilt.add(insertAt, prev)
            }
        }
        shown.clear()
        shown.addAll(rebuilt)
        // Flips even when the first list is empty, so every server arriving later animates in.
        firstComposition[0] = false
    }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        for (item in shown) {
            // Keyed by id so each row keeps its own animation while reinsertion shifts positions.
            key(item.server.id) {
                AnimatedVisibility(
                    visibleState = item.state,
                    enter =
                        fadeIn(tween(300)) +
                            scaleIn(tween(300), initialScale = 0.94f) +
                            expandVertically(tween(300)),
                    exit =
                        fadeOut(tween(300)) +
                            scaleOut(tween(300), targetScale = 0.94f) +
                            shrinkVertically(tween(300)),
                ) {
                    row(item.server)
                }

                // Exit-анимация завершена — убираем элемент из shown.
                if (!item.state.targetState && !item.state.currentState && item.state.isIdle) {
                    // Starts once while the finished row stays in composition.
                    LaunchedEffect(Unit) {
                        shown.remove(item)
                    }
                }
            }
        }
    }
}
