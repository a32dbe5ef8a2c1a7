/*
 * Installs a JetBrains Runtime custom title bar when window decorations are supported, and tells
 * it, on each mouse event, whether the pointer is over a registered client region. Composables
 * fill clientRegions, and the listener compares event positions against them. attach starts
 * hit-testing and detach stops it; without support isCustom is false and attach does nothing.
 */
package com.brisavio.desktop.ui.window

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp

import com.jetbrains.JBR
import com.jetbrains.WindowDecorations

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import java.util.concurrent.ConcurrentHashMap

class TitleBarState(
    val window: ComposeWindow,
    height: Dp,
) {
    /**
     * Any exception while creating or installing the bar yields null, which leaves the window with
     * no custom bar.
     */
    private val titleBar: WindowDecorations.CustomTitleBar? = runCatching {
        if (JBR.isAvailable() && JBR.isWindowDecorationsSupported()) {
            JBR.getWindowDecorations().createCustomTitleBar().apply {
                this.height = height.value
                putProperty("controls.dark", true)
            }.also { titleBar ->
                JBR.getWindowDecorations().setCustomTitleBar(window, titleBar)
            }
        } else null
    }.getOrNull()

    val isCustom: Boolean get() = titleBar != null

    /**
     * Written from layout callbacks and read from AWT mouse handlers.
     */
    val clientRegions = ConcurrentHashMap<String, Rect>()

    /**
     * Seeded once at construction; only refreshInsets updates them later.
     */
    var leftInset by mutableFloatStateOf(titleBar?.leftInset ?: 0f)
        private set
    var rightInset by mutableFloatStateOf(titleBar?.rightInset ?: 0f)
        private set

    private val listener = object : MouseAdapter() {
        // Tells the native title bar whether the pointer (scaled to device pixels) is over a client region.
        private fun hitTest(e: MouseEvent) {
            val tb = titleBar ?: return
            // With no graphics configuration, the scale falls back to 1.0.
            val transform = window.graphicsConfiguration?.defaultTransform
            val scaleX = transform?.scaleX ?: 1.0
            val scaleY = transform?.scaleY ?: 1.0
            // At a 2.0 scale, an event at x = 100 is tested at 200, matching positionInWindow's
            // pixel units.
            val point = Offset((e.x * scaleX).toFloat(), (e.y * scaleY).toFloat())
            val isClient = clientRegions.values.any { it.contains(point) }
            tb.forceHitTest(isClient)
        }

        override fun mousePressed(e: MouseEvent) = hitTest(e)
        override fun mouseReleased(e: MouseEvent) = hitTest(e)
        override fun mouseDragged(e: MouseEvent) = hitTest(e)
        override fun mouseMoved(e: MouseEvent) = hitTest(e)
        override fun mouseEntered(e: MouseEvent) = hitTest(e)
    }

    fun refreshInsets() {
        if (titleBar == null) return
        leftInset = titleBar.leftInset
        rightInset = titleBar.rightInset
    }

    fun attach() {
        if (titleBar == null) return
        window.addMouseListener(listener)
        window.addMouseMotionListener(listener)
    }

    fun detach() {
        window.removeMouseListener(listener)
        window.removeMouseMotionListener(listener)
    }
}
