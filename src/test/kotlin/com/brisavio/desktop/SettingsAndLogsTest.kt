/*
 * Checks the settings round trip, the log store, the bundled sound clips and how the store file
 * holds up under concurrent writes. Settings go through the view model setters, the DNS value must
 * reach Tunnel.start, and wipeAll must reset everything except the window bounds. The log tests
 * call ServerStore directly: they open and close sessions, update the bytes of the open session,
 * check the cap on kept rows and clear the rows.
 */
package com.brisavio.desktop

import com.brisavio.desktop.core.Autostart
import com.brisavio.desktop.core.ServerStore
import com.brisavio.desktop.core.VpnServer
import com.brisavio.desktop.ui.theme.AppTheme
import com.brisavio.desktop.ui.theme.VpnColors
import com.brisavio.desktop.vpn.SimulatedTunnel
import com.brisavio.desktop.vpn.Tunnel
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import javax.sound.sampled.AudioSystem
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SettingsAndLogsTest : VirtualTime() {
    @TempDir lateinit var dir: File

    @Test
    fun `settings persist, reach the tunnel, and erase keeps only the window placement`() {
        var startedDns: String? = null
        val simulated = SimulatedTunnel()
        // Records the DNS value handed to start, then passes the call on so that the connection
        // still completes.
        val recording = object : Tunnel by simulated {
            override suspend fun start(config: String, dns: String) { startedDns = dns; simulated.start(config, dns) }
        }
        val vm = viewModel(store(dir), recording)
        vm.setTheme(AppTheme.Pink)
        vm.setShowGraphs(false)
        vm.setBlurEnabled(false)
        vm.setSoundEnabled(false)
        vm.setFloatingButton(true)
        vm.setDns("9.9.9.9")
        vm.setLanguage("pl")
        vm.setStartMinimized(false)
        vm.setSidebarVisible(false)
        vm.windowBounds = listOf(10.0, 20.0, 900.0, 700.0)
        vm.addFromClipboard(key(1))
        vm.toggle()
        advance(1_300)
        assertEquals("9.9.9.9", startedDns)
        // Setting the theme also changes the accent in the shared VpnColors object, not just the
        // saved preference.
        assertEquals(AppTheme.Pink.accent, VpnColors.accent)

        val again = viewModel(store(dir))
        assertEquals(
            listOf(AppTheme.Pink, false, false, false, true, "9.9.9.9", "pl", false, false),
            listOf(again.theme, again.showGraphs, again.blurEnabled, again.soundEnabled, again.floatingButton,
                again.dns, again.language, again.startMinimized, again.sidebarVisible),
        )
        assertFalse(Autostart.isSupported) // the launch-at-startup row is hidden off Windows

        val nonce = vm.wipeNonce
        vm.wipeAll()
        // wipeNonce goes up by exactly one with each erase, and the theme falls back to Green.
        assertEquals(nonce + 1, vm.wipeNonce)
        assertTrue(vm.servers.isEmpty() && vm.logs.isEmpty())
        assertEquals(AppTheme.Green, vm.theme)
        val wiped = viewModel(store(dir))
        assertTrue(wiped.servers.isEmpty() && wiped.showGraphs && wiped.dns.isEmpty())
        // The window placement is the only setting that survives the erase. Servers, logs, the
        // graphs switch and DNS are back at their defaults.
        assertEquals(listOf(10.0, 20.0, 900.0, 700.0), wiped.windowBounds)
    }

    @Test
    fun `the store opens, reopens, closes, caps and clears log rows`() {
        val store = ServerStore(File(dir, "logs.json"))
        store.openLog("A", "1.1.1.1:443", 1_000)
        // A second openLog while a session is already open does not restart that session:
        // connectedAt stays at 1_000.
        store.openLog("A", "1.1.1.1:443", 2_000)
        store.updateOpenSessionBytes(500)
        assertEquals(1_000L to 500L, store.loadOpenSession()!!.let { it.connectedAt to it.bytes })
        // Opening a session on another server closes the open one at the new start time (A ends at
        // 3_000). Rows are listed newest first.
        store.openLog("B", "2.2.2.2:443", 3_000)
        assertEquals(listOf("A" to 3_000L), store.loadLogs().map { it.serverName to it.disconnectedAt })
        store.closeLog(4_000)
        assertNull(store.loadOpenSession())
        assertEquals(listOf("B", "A"), store.loadLogs().map { it.serverName })
        // Writes 205 more closed rows, so 207 in all. Only the newest 200 are kept, and the reload
        // from a new store instance shows this is also true on disk, with S204 first.
        repeat(205) { store.openLog("S$it", "x", it.toLong() + 10); store.closeLog(it.toLong() + 11) }
        val kept = ServerStore(File(dir, "logs.json")).loadLogs()
        assertEquals(200, kept.size)
        assertEquals("S204", kept.first().serverName)
        store.clearLogs()
        assertTrue(ServerStore(File(dir, "logs.json")).loadLogs().isEmpty())
    }

    @Test
    fun `each sound cue is a distinct playable clip`() {
        val cues = listOf("connect_up", "connect_down", "dragdrop").map { name ->
            val stream = AudioSystem.getAudioInputStream(javaClass.getResourceAsStream("/sounds/$name.wav")!!.buffered())
            assertTrue(stream.frameLength > 1_000)
            stream.readAllBytes().contentHashCode()
        }
        assertEquals(3, cues.toSet().size)
    }

    @Test
    fun `byte updates from another thread and a settings change at once keep the file whole`() {
        val store = store(dir)
        // A hundred servers make the saved file larger, so each write takes longer while both
        // threads write to the same store.
        store.saveServers(List(100) { VpnServer(name = "S$it", config = key(1)) })
        store.openLog("A", "1.1.1.1:443", 1_000)
        val failures = ConcurrentLinkedQueue<Throwable>()
        val counter = thread {
            repeat(1_000) { n -> runCatching { store.updateOpenSessionBytes(n.toLong()) }.onFailure(failures::add) }
        }
        // A background thread updates session bytes while this thread changes selectedId. Neither
        // thread may throw, and the file reloaded at the end must hold the last byte count, 999.
        repeat(1_000) { n -> runCatching { store.selectedId = if (n % 2 == 0) "s$n" else null }.onFailure(failures::add) }
        counter.join()
        assertEquals(emptyList(), failures.toList())
        assertEquals(999L, store(dir).loadOpenSession()!!.bytes)
    }
}
