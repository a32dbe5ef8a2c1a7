/*
 * Tests window-level behaviour. WindowUi keeps track of sheets and dialogs and closes them from
 * the top down on Esc. SingleInstance lets only one launch run and makes a second launch ask the
 * first to show its window. In an off-screen Compose scene, the connect button drags and keeps its
 * position in the view model. The drag test renders VpnScreen into an ImageComposeScene and sends
 * it pointer events, then reads the position back from the view model.
 */
package com.brisavio.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.brisavio.desktop.core.Subscription
import com.brisavio.desktop.core.VpnServer
import com.brisavio.desktop.ui.screens.Sheet
import com.brisavio.desktop.ui.screens.VpnScreen
import com.brisavio.desktop.ui.window.WindowUi
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WindowTest : VirtualTime() {
    @Test
    fun `sheets stack as the window opens them and Esc closes the top layer first`() {
        val ui = WindowUi()
        ui.open(Sheet.Settings)
        ui.open(Sheet.Logs)
        // Opening Logs on top of Settings leaves both visible, so the two sheets stack.
        assertTrue(ui.settings.targetState && ui.logs.targetState)
        ui.renaming = VpnServer(name = "a", config = key(1))
        ui.deletingSubscription = Subscription("s", "https://x.example")
        // Dialogs close before sheets: first the rename dialog, then the subscription delete
        // dialog, then the Logs sheet. Settings stays open under them.
        assertTrue(ui.dismissTop())
        assertNull(ui.renaming)
        assertTrue(ui.dismissTop())
        assertTrue(ui.dismissTop())
        assertFalse(ui.logs.targetState)
        assertTrue(ui.settings.targetState)
        ui.open(Sheet.AddServer)
        // Opening AddServer hides Settings instead of stacking on it. Once it is dismissed nothing
        // is left open, and dismissTop returns false.
        assertFalse(ui.settings.targetState)
        assertTrue(ui.dismissTop())
        assertFalse(ui.anyOpen)
        assertFalse(ui.dismissTop())
    }

    @Test
    fun `a second launch asks the first to show its window`() {
        val first = assertNotNull(SingleInstance.acquire())
        try {
            val shown = CountDownLatch(2)
            first.onShowRequest = { shown.countDown() }
            // The second acquire with showExisting = false fails silently. The default acquire
            // fails too but asks the first instance to show itself, so the latch counts down
            // exactly once, from 2 to 1, and await times out.
            assertNull(SingleInstance.acquire(showExisting = false))
            assertNull(SingleInstance.acquire())
            assertFalse(shown.await(1, TimeUnit.SECONDS))
            assertEquals(1L, shown.count)
        } finally {
            first.release()
        }
        // The port is free again once the primary's last accepted connection has closed.
        val again = (1..40).firstNotNullOfOrNull { SingleInstance.acquire(false) ?: run { Thread.sleep(50); null } }
        assertNotNull(again).release()
    }

    @Test
    fun `the connect button drags from its reset place after an erase`(@TempDir dir: File) {
        val vm = viewModel(store(dir))
        // Density 1 makes dp equal pixels. (460, 330) is the centre of the 920 × 660 scene, where
        // the button starts.
        val scene = ImageComposeScene(920, 660, Density(1f)) { VpnScreen(vm, 0.dp, {}) }
        fun drag(by: Float) {
            val from = Offset(460f, 330f)
            // A frame is rendered before and after each gesture so that layout and the pointer
            // handling are up to date.
            scene.render(0).close()
            scene.sendPointerEvent(PointerEventType.Press, from)
            (1..10).forEach { scene.sendPointerEvent(PointerEventType.Move, from + Offset(by * it / 10, 0f)) }
            scene.sendPointerEvent(PointerEventType.Release, from + Offset(by, 0f))
            scene.render(0).close()
        }
        try {
            drag(100f)
            val moved = vm.connectButtonX
            assertTrue(moved > 50f)
            vm.wipeAll()
            // The erase puts the button back at 0. The same 100-pixel drag then lands on the same
            // value as before, which shows that the drag starts from the reset position, not from
            // a stale one.
            assertEquals(0f, vm.connectButtonX)
            drag(100f)
            assertEquals(moved, vm.connectButtonX)
        } finally {
            scene.close()
        }
    }
}
