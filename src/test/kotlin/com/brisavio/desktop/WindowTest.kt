package com.brisavio.desktop

import com.brisavio.desktop.core.Subscription
import com.brisavio.desktop.core.VpnServer
import com.brisavio.desktop.ui.screens.Sheet
import com.brisavio.desktop.ui.window.WindowUi
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class WindowTest {
    @Test
    fun `sheets stack as the window opens them and Esc closes the top layer first`() {
        val ui = WindowUi()
        ui.open(Sheet.Settings)
        ui.open(Sheet.Logs)
        assertTrue(ui.settings.targetState && ui.logs.targetState)
        ui.renaming = VpnServer(name = "a", config = key(1))
        ui.deletingSubscription = Subscription("s", "https://x.example")
        assertTrue(ui.dismissTop())
        assertNull(ui.renaming)
        assertTrue(ui.dismissTop())
        assertTrue(ui.dismissTop())
        assertFalse(ui.logs.targetState)
        assertTrue(ui.settings.targetState)
        ui.open(Sheet.AddServer)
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
}
