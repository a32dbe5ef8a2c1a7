/*
 * Connects Compose content to the custom title bar. rememberTitleBar keeps one TitleBarState per
 * window and ties its mouse listeners to the composition, and the state is shared through
 * LocalTitleBar. titleBarClient stores each marked element's window bounds under a key so the
 * title bar can tell those areas apart.
 */
package com.brisavio.desktop.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.toSize

import com.brisavio.desktop.core.Platform

val LocalTitleBar: ProvidableCompositionLocal<TitleBarState?> = compositionLocalOf<TitleBarState?> { null }

@Composable
fun rememberTitleBar(window: ComposeWindow, height: Dp): TitleBarState {
    val state = remember(window) { TitleBarState(window, height) }
    // Listeners are added when the state enters composition and removed when it leaves or the
    // window changes, so an old state stops reacting to the mouse.
    DisposableEffect(state) {
        state.attach()
        onDispose { state.detach() }
    }
    return state
}

/** Registers this element's bounds as a clickable client region inside the custom title bar. */
@Composable
fun Modifier.titleBarClient(key: String): Modifier {
    // With no TitleBarState provided, the modifier comes back unchanged and nothing is registered.
    val titleBar = LocalTitleBar.current ?: return this
    DisposableEffect(key) {
        // Removing by key on dispose keeps a stale rectangle from claiming clicks; two elements
        // sharing a key overwrite each other.
        onDispose { titleBar.clientRegions.remove(key) }
    }
    return onGloballyPositioned { coordinates ->
        val offset = coordinates.positionInWindow()
        val size = coordinates.size
        titleBar.clientRegions[key] = Rect(offset, size.toSize())
    }
}

/**
 * Computed on every read as a plain Float, not a Dp.
 */
val titleBarHeightDp: Float get() = if (Platform.isMac) 52f else 40f
