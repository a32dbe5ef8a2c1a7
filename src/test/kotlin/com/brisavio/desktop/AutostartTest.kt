package com.brisavio.desktop

import com.brisavio.desktop.core.Autostart
import com.brisavio.desktop.ui.refreshAutostartState
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Runs as if on Windows, against the schtasks stand-in that the test environment puts on PATH. */
class AutostartTest {
    init {
        // The JDK picks its process launcher from os.name once: let it do so before the switch.
        ProcessBuilder("true").start().waitFor()
        System.setProperty("os.name", "Windows 10")
        System.setProperty("jpackage.app-path", "C:\\Program Files\\Pump VPN\\PumpVPN.exe")
    }

    @Test
    fun `launch at logon is registered, exported, refreshed and removed`() {
        assertTrue(Autostart.isSupported)
        Autostart.setEnabled(false)
        assertFalse(Autostart.isEnabled())
        assertTrue(Autostart.setEnabled(true))
        assertTrue(Autostart.isEnabled())
        val xml = Autostart.exportXml()!!
        assertTrue("<Command>C:\\Program Files\\Pump VPN\\PumpVPN.exe</Command>" in xml, xml)
        assertTrue("<Arguments>--autostart</Arguments>" in xml)
        assertTrue(refreshAutostartState())
        assertTrue(Autostart.setEnabled(false))
        assertFalse(Autostart.isEnabled())
        assertFalse(Autostart.exportXml() != null)
    }
}
