/*
 * Turns horizontal pointer drags into a sidebar width in dp. Each drag event writes the clamped
 * width into the shared panelWidth state right away. Only when the drag ends is that final width
 * copied into the view model.
 */
package com.brisavio.desktop.ui.window

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import com.brisavio.desktop.ui.MainViewModel

/**
 * Resize handler — горизонтальный drag меняет ширину sidebar-панели.
 * Клэмп `220..340`. `vm.setSidebarWidth` вызывается только на drag-end.
 */
internal class SidebarDragHandler(
    private val vm: MainViewModel,
    private val panelWidth: MutableState<Float>,
    private val density: Density,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragEnd = { vm.sidebarWidth = panelWidth.value },
        ) { change, delta ->
            change.consume()
            // Delta arrives in pixels, so dividing by density converts it to dp before clamping.
            // For example, a 30 px move at density 1.5 adds 20 dp.
            panelWidth.value =
                (panelWidth.value + delta / this@SidebarDragHandler.density.density).coerceIn(MIN_SIDEBAR, MAX_SIDEBAR)
        }
    }
}
