/*
 * Renders the sidebar's server list: hand-added servers first, then one collapsible section per
 * subscription under its header, with a centered empty-state prompt laid over it when there are no
 * servers. Data flows from MainViewModel into ServerList, which passes each server list to
 * AnimatedServerColumn. That column keeps its own shown list, synced by a LaunchedEffect, so added
 * rows animate in and removed rows collapse in place before they are dropped. Every row is a
 * ServerRow, which wraps ServerRowContent and ServerCard in a context menu built by
 * serverRowMenuEntries, while headers build theirs with subscriptionMenuEntries. Selection,
 * expansion, refresh and deletion are handed back to the view model or to caller callbacks.
 */
package com.brisavio.desktop.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavio.desktop.core.Platform
import com.brisavio.desktop.core.ServerLocation
import com.brisavio.desktop.core.Strings
import com.brisavio.desktop.core.Subscription
import com.brisavio.desktop.core.VpnServer
import com.brisavio.desktop.core.formatBytes
import com.brisavio.desktop.core.tr
import com.brisavio.desktop.ui.MainViewModel
import com.brisavio.desktop.ui.components.ContextMenuArea
import com.brisavio.desktop.ui.components.DropdownMenuArea
import com.brisavio.desktop.ui.components.FilledButton
import com.brisavio.desktop.ui.components.FlagImage
import com.brisavio.desktop.ui.components.GlyphButton
import com.brisavio.desktop.ui.components.MenuEntry
import com.brisavio.desktop.ui.components.plainClickable
import com.brisavio.desktop.ui.theme.DnsIcon
import com.brisavio.desktop.ui.theme.VpnColors
import com.brisavio.desktop.ui.theme.font
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * The caller owns which subscription menu is open through openSubscriptionMenu and
 * onSubscriptionMenu, which holds at most one id, so opening one header's menu closes any other.
 * Each callback passed to a header is remembered per subscription, so the lambda keeps its
 * identity across recompositions until the subscription or the outer callback changes.
 */
@Composable
internal fun ServerList(
    vm: MainViewModel,
    topInset: Dp,
    onAdd: () -> Unit,
    onRename: (VpnServer) -> Unit,
    onShowKey: (VpnServer) -> Unit,
    openSubscriptionMenu: String?,
    onSubscriptionMenu: (String?) -> Unit,
    onRenameSubscription: (Subscription) -> Unit,
    onDeleteSubscription: (Subscription) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Box lets the empty-state column sit centered on top of the scrolling list instead of
    // inside it.
    Box(modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                // Start the list below the top inset.
                .padding(top = topInset)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(
                tr("Servers"),
                modifier = Modifier.padding(horizontal = 4.dp).padding(bottom = 8.dp),
                color = VpnColors.textSecondary, style = font(11, FontWeight.SemiBold),
            )
            // Hand-added servers are not tied to any subscription — list them
            // above the subscription sections.
            AnimatedServerColumn(vm.handAddedServers) { server -> ServerRow(server, vm, onShowKey, onRename) }
            for (subscription in vm.subscriptions) {
                // Keying by subscription id keeps each section's remembered state, including its
                // AnimatedServerColumn, attached to the right subscription when sections are
                // added, removed or reordered.
                key(subscription.id) {
                    // Expansion state and the subscription's own servers are read from the view
                    // model on every recomposition, so the header count and the column always
                    // reflect the same list.
                    val expanded = vm.isSectionExpanded(subscription.id)
                    val own = vm.serversOf(subscription.id)
                    Box(Modifier.padding(bottom = 8.dp)) {
                        // The menu callback turns open=true into this subscription's id and
                        // open=false into null; for example, dismissing the dropdown clears the
                        // open menu entirely.
                        SubscriptionHeader(
                            subscription,
                            own.size,
                            expanded,
                            subscription.id in vm.refreshingSubscriptions,
                            subscription.id in vm.subscriptionErrors,
                            openSubscriptionMenu == subscription.id,
                            remember(onSubscriptionMenu, subscription) {
                                { open -> onSubscriptionMenu(subscription.id.takeIf { open }) }
                            },
                            remember(vm, subscription) { { vm.toggleSection(subscription.id) } },
                            remember(vm, subscription) { { vm.refreshSubscription(subscription.id) } },
                            remember(onRenameSubscription, subscription) { { onRenameSubscription(subscription) } },
                            remember(onDeleteSubscription, subscription) { { onDeleteSubscription(subscription) } },
                        )
                    }
                    // After the collapse animation finishes, AnimatedVisibility disposes its
                    // content, so re-expanding creates a fresh AnimatedServerColumn whose first
                    // sync shows all rows without the per-row entry animation.
                    AnimatedVisibility(
                        visible = expanded,
                        enter = fadeIn(animationSpec = tween(200)) + expandVertically(animationSpec = tween(200)),
                        exit = fadeOut(animationSpec = tween(200)) + shrinkVertically(animationSpec = tween(200)),
                    ) {
                        AnimatedServerColumn(own) { server -> ServerRow(server, vm, onShowKey, onRename) }
                    }
                }
            }
        }
        // The check is against all servers in the view model, so the prompt appears only when
        // hand-added and subscription lists are both empty.
        AnimatedVisibility(
            visible = vm.servers.isEmpty(),
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(animationSpec = tween(300)),
            exit = fadeOut(animationSpec = tween(300)),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = tr("List is empty — add a server below"),
                    color = VpnColors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = font(13),
                )
                FilledButton(
                    text = tr("Add server"),
                    background = VpnColors.accent,
                    foreground = Color.Black,
                    weight = FontWeight.Bold,
                    padH = 16.dp,
                    padV = 8.dp,
                    leading = Icons.Filled.Add,
                    onClick = onAdd,
                )
            }
        }
    }
}

// Header row of one subscription in the sidebar: its toggle, its name and stats,
// its refresh or progress control, and its overflow menu.
@Composable
private fun SubscriptionHeader(
    subscription: Subscription,
    serverCount: Int,
    expanded: Boolean,
    refreshing: Boolean,
    failed: Boolean,
    menuOpen: Boolean,
    onMenuOpen: (Boolean) -> Unit,
    onToggle: () -> Unit,
    onRefresh: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // Expiry is checked against the wall clock at composition time, so the label only changes when
    // something else recomposes the header.
    val expired = subscription.isExpired(System.currentTimeMillis())
    // For example, expireAt = 86400 becomes Date(86_400_000) and is formatted as a medium date in
    // the effective language; a value of zero or less with no expiry yields null and no expiry
    // line.
    val expiryText = when {
        expired -> tr("Subscription expired")
        // expireAt is in seconds
        subscription.expireAt > 0 -> tr(
            "until %@",
            DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.forLanguageTag(Strings.effectiveLanguage))
                .format(Date(subscription.expireAt * 1000L)),
        )
        else -> null
    }
    // Right-click opens the overflow menu.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(VpnColors.surface, RoundedCornerShape(16.dp))
            .plainClickable { onToggle() }
            .onPointerEvent(PointerEventType.Press) {
                // Only the secondary button reacts here: it opens the same menu as the overflow
                // button and marks the press's changes consumed.
                if (it.button == PointerButton.Secondary) { onMenuOpen(true); it.changes.forEach { change -> change.consume() } }
            }
            .padding(start = 8.dp, top = 6.dp, end = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Top alignment keeps the chevron and buttons level with the name when the stats column
        // grows to three or four lines.
        Row(verticalAlignment = Alignment.Top) {
            Icon(
                if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = tr("Show or hide servers"),
                tint = VpnColors.textSecondary,
                modifier = Modifier.padding(top = 2.dp).size(20.dp),
            )
            Spacer(Modifier.width(4.dp))
            // weight(1f) gives the text column all width left after the icon and buttons, so a
            // long name ellipsizes instead of pushing the buttons out of the row.
            Column(Modifier.weight(1f).padding(top = 2.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(subscription.displayName, color = VpnColors.textPrimary, style = font(14, FontWeight.SemiBold),
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The %lld placeholder receives serverCount, the size of this subscription's own
                // server list.
                Text(tr("Servers: %lld", serverCount), color = VpnColors.textSecondary, style = font(11),
                    maxLines = 1)
                // Used traffic, with the cap when the subscription declares one.
                Text(
                    text = formatBytes(subscription.usedBytes) +
                        if (subscription.totalBytes > 0) " / " + formatBytes(subscription.totalBytes) else "",
                    color = VpnColors.textSecondary,
                    style = font(11),
                    maxLines = 1,
                )
                // No line is drawn when expiryText is null.
                expiryText?.let {
                    Text(it, color = if (expired) VpnColors.danger else VpnColors.textSecondary,
                        style = font(11), overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            // While refreshing, the progress indicator in a fixed 28 dp box replaces the refresh
            // button, so there is nothing to press for a second refresh until the flag clears.
            if (refreshing) {
                Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = VpnColors.accent, strokeWidth = 2.dp)
                }
            } else {
                GlyphButton(Icons.Filled.Refresh, VpnColors.accent, 18.dp, tr("Update subscription"), onRefresh)
            }
            // The Box anchors the dropdown to the overflow button; right-click and this button
            // drive the same menuOpen flag.
            Box {
                GlyphButton(Icons.Filled.MoreVert, VpnColors.textSecondary, 18.dp) { onMenuOpen(true) }
                DropdownMenuArea(
                    menuOpen,
                    { onMenuOpen(false) },
                    { subscriptionMenuEntries(subscription, onRename, onDelete) },
                )
            }
        }
        // Shown when the last refresh failed and the cached list is displayed.
        if (failed) {
            Text(
                tr("Couldn't update. Showing the last saved list."),
                modifier = Modifier.padding(start = 24.dp, end = 4.dp),
                color = VpnColors.danger, style = font(11),
            )
        }
    }
}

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
        // A snapshot state list, so adding, removing or reordering entries recomposes the loop
        // below.
        mutableStateListOf<AnimatedServerColumnShown>()
    }
    // A plain array rather than state: flipping it must not trigger recomposition, and it is only
    // read when new transition states are created.
    val firstComposition = remember { booleanArrayOf(true) }

    // При каждом изменении входного списка синхронизируем shown с пришедшим.
    LaunchedEffect(servers) {
        // Incoming ids decide which current entries must leave; now maps each shown id to its
        // entry so existing transition states can be reused.
        val incomingIds = servers.mapTo(HashSet()) { it.id }
        val now = shown.associateBy { it.server.id }

        // Новый порядок: серверы в том порядке, в каком приходят, с переиспользованием
        // существующего состояния анимации.
        val rebuilt = servers.mapTo(ArrayList()) { server ->
            val existing = now[server.id]
            // On the first sync firstComposition is true, so a new state starts at true with
            // target true and the row appears without animating; on later syncs it starts at false
            // with target true and the entry animation plays.
            val state =
                existing?.state
                    ?: MutableTransitionState(firstComposition[0]).also { it.targetState = true }
            AnimatedServerColumnShown(server, state)
        }
        // Серверы, ушедшие из ответа, вставляем на их старую позицию с targetState=false —
        // exit-анимация проиграется в том же месте, а удаление произойдёт после её завершения.
        shown.forEachIndexed { oldIndex, prev ->
            if (prev.server.id !in incomingIds) {
                prev.state.targetState = false
                // When the list shrank the old index can pass the end; with shown [A, B] and
                // nothing incoming, A goes in at 0 and B at min(1, 1), so both stay in order at
                // the tail.
                val insertAt = oldIndex.coerceAtMost(rebuilt.size)
                rebuilt.add(insertAt, prev)
            }
        }
        // The whole contents are replaced after the rebuild, so the loop reads the finished order
        // rather than a half-merged one.
        shown.clear()
        shown.addAll(rebuilt)
        // From here on, every new server gets the entry animation.
        firstComposition[0] = false
    }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        for (item in shown) {
            // Keying by id keeps each row's AnimatedVisibility tied to its own transition state as
            // positions shift.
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
                    // The row is drawn inside the AnimatedVisibility scope so it fades, scales and
                    // resizes with its transition.
                    animatedServerColumnItem(item, row)
                }

                // Exit-анимация завершена — убираем элемент из shown.
                if (!item.state.targetState && !item.state.currentState && item.state.isIdle) {
                    // LaunchedEffect(Unit) runs once when this branch enters composition, so the
                    // entry is removed a single time; removal recomposes the loop and drops the
                    // row's key block.
                    LaunchedEffect(Unit) {
                        shown.remove(item)
                    }
                }
            }
        }
    }
}

// Draws one server entry with its name, address, location and traffic figures.
@Composable
fun ServerCard(server: VpnServer, selected: Boolean, location: ServerLocation?, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(16.dp)
    // A selected card gets a faint accent background instead of the plain surface color.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                if (selected) VpnColors.accent.copy(alpha = 0.12f) else VpnColors.surface,
                shape = shape
            )
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(Modifier
            .size(24.dp)
            .background(VpnColors.accent.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            DnsIcon(tint = VpnColors.accent, modifier = Modifier.size(18.dp))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(server.name, color = VpnColors.textPrimary, maxLines = 1, style = font(14, FontWeight.SemiBold))
            // An empty address leaves no blank line under the name.
            if (server.address.isNotEmpty()) {
                Text(server.address, color = VpnColors.textSecondary, maxLines = 1, style = font(11))
            }
            // Without a known location the flag and country row is omitted entirely.
            if (location != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    FlagImage(location.countryCode)
                    Text(location.country, color = VpnColors.textSecondary, maxLines = 1, style = font(11))
                }
            }
            Row(
                modifier = Modifier.padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The total figure is drawn in accent before its label; the row below splits it
                // into download and upload.
                Text(formatBytes(server.totalBytes), color = VpnColors.accent, style = font(10, FontWeight.Bold))
                Text(tr("Traffic (total)"), color = VpnColors.textSecondary, style = font(9, tracking = 1.sp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Direction(
                    Icons.Filled.ArrowDownward,
                    formatBytes(server.downBytes),
                    VpnColors.green
                )
                Direction(
                    Icons.Filled.ArrowUpward,
                    formatBytes(server.upBytes),
                    VpnColors.upload
                )
            }
        }
    }
}

@Composable
private fun Direction(icon: ImageVector, value: String, tint: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(10.dp), tint = tint)
        // The "tnum" feature selects tabular figures, so digits keep equal widths and the values
        // do not jitter as counters change.
        Text(value, color = tint, style = font(10, FontWeight.SemiBold).copy(fontFeatureSettings = "tnum"))
    }
}

/**
 * The menu entries lambda is remembered on the server, the view model and both callbacks, so it is
 * rebuilt only when one of them changes.
 */
@Composable
private fun ServerRow(server: VpnServer, vm: MainViewModel, onShowKey: (VpnServer) -> Unit, onRename: (VpnServer) -> Unit) {
    // Menu items are rebuilt only when the server or one of the callbacks changes.
    ContextMenuArea(remember(onRename, server, onShowKey, vm) {
        { serverRowMenuEntries(server, vm, onRename, onShowKey) }
    }) {
        ServerRowContent(server, vm)
    }
}

/**
 * Rename and Delete just forward to the header's callbacks; Copy link writes the subscription's
 * url to the clipboard through Platform.
 */
private fun subscriptionMenuEntries(
    sub: Subscription,
    onRename: () -> Unit,
    onDelete: () -> Unit,
): List<MenuEntry> =
    listOf(
        MenuEntry.Item(tr("Rename"), onClick = onRename),
        MenuEntry.Item(
            tr("Copy link"),
            onClick = {
                Platform.clipboardText = sub.url
            },
        ),
        MenuEntry.Separator,
        MenuEntry.Item(tr("Delete"), destructive = true, onClick = onDelete),
    )

// Content shown inside the AnimatedVisibility of one server in the animated column.
@Composable
private fun AnimatedVisibilityScope.animatedServerColumnItem(
    s: AnimatedServerColumnShown,
    row: @Composable (VpnServer) -> Unit,
) {
    // The bottom gap sits inside the animated content, so it shrinks and grows together with the
    // row instead of leaving a stray space after an exit.
    Box(Modifier.padding(bottom = 8.dp)) {
        row(s.server)
    }
}

/**
 * Rename, Show key and Copy key are always present; the separator and Delete are added only for
 * servers with no subscriptionId.
 */
private fun serverRowMenuEntries(
    server: VpnServer,
    vm: MainViewModel,
    onRename: (VpnServer) -> Unit,
    onShowKey: (VpnServer) -> Unit,
): List<MenuEntry> =
    buildList {
        add(MenuEntry.Item(tr("Rename"), onClick = { onRename(server) }))
        add(MenuEntry.Item(tr("Show key"), onClick = { onShowKey(server) }))
        add(
            MenuEntry.Item(
                tr("Copy key"),
                onClick = {
                    Platform.clipboardText = server.config
                },
            ),
        )
        // Servers that come from a subscription cannot be deleted one by one.
        if (server.subscriptionId == null) {
            add(MenuEntry.Separator)
            add(
                MenuEntry.Item(
                    tr("Delete"),
                    destructive = true,
                    onClick = { vm.deleteServer(server.id) },
                ),
            )
        }
    }

@Composable
private fun ServerRowContent(
    server: VpnServer,
    vm: MainViewModel,
) {
    // Selection is worked out by comparing against vm.selectedId on every composition, so only the
    // matching card is highlighted.
    val selected = server.id == vm.selectedId
    // Locations are looked up by server id; a missing entry gives null and ServerCard skips the
    // country row.
    val location: ServerLocation? = vm.locations[server.id]
    val onClick =
        remember(server, vm) {
            {
                // vm.selectedId is read at click time rather than captured, so clicking the card
                // that is already selected does not call selectServer again.
                if (server.id != vm.selectedId) vm.selectServer(server.id)
            }
        }
    ServerCard(
        server = server,
        selected = selected,
        location = location,
        modifier = Modifier.plainClickable(onClick = onClick),
    )
}
