/*
 * Drives the view model through connect, disconnect, server switches, failed starts, dropped
 * tunnels and restarts on a virtual clock, and checks the connection state, user messages,
 * per-server traffic and session log rows. Each test builds its view model over a store in a
 * temporary folder, and most build it through connectedVm, which leaves one server connected. Some
 * tests wrap a tunnel by delegation and override start or stats to inject errors or counter
 * readings. The waits passed to advance match the view model's timing: 1_300 ms for a start to
 * finish, a 600 ms pause before a switch, and 2_000 ms before a reconnect.
 */
package com.brisavio.desktop

import com.brisavio.desktop.ui.ConnectionState
import com.brisavio.desktop.vpn.SimulatedTunnel
import com.brisavio.desktop.vpn.Tunnel
import com.brisavio.desktop.vpn.TunnelError
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConnectionTest : VirtualTime() {
    @TempDir lateinit var dir: File

    /**
     * Adds the first `servers` keys from the clipboard and connects to the one the view model
     * selects. The bare advance runs the work queued by the adds before the toggle. The state
     * reads CONNECTING right after the toggle and CONNECTED only once 1_300 virtual ms have
     * passed, so every later wait in these tests starts from a running tunnel.
     */
    private fun connectedVm(tunnel: Tunnel = SimulatedTunnel(), servers: Int = 1, at: File = dir) = viewModel(store(at), tunnel).also { vm ->
        repeat(servers) { vm.addFromClipboard(key(it + 1)) }
        advance()
        vm.toggle()
        assertEquals(ConnectionState.CONNECTING, vm.connectionState)
        advance(1_300)
        assertEquals(ConnectionState.CONNECTED, vm.connectionState)
    }

    @Test
    fun `connect counts traffic per server and logs the session`() {
        val vm = connectedVm()
        assertEquals("VPN connected", vm.message?.text)
        // After four virtual seconds the live graph should hold at least three download samples,
        // so samples come at least roughly once a second.
        advance(4_000)
        assertTrue(vm.live.downHistory.size >= 3)
        assertTrue(vm.servers[0].downBytes > 0 && vm.servers[0].upBytes > 0)
        assertTrue(vm.logs.single().isActive)

        vm.toggle()
        assertEquals(ConnectionState.DISCONNECTED, vm.connectionState)
        assertEquals("VPN disconnected", vm.message?.text)
        val row = vm.logs.single()
        assertFalse(row.isActive)
        assertTrue(row.bytes > 0)
        // A fresh view model over the same folder reads the server's total back from disk, so the
        // bytes were saved by the time of the disconnect.
        assertEquals(vm.servers[0].totalBytes, viewModel(store(dir)).servers[0].totalBytes)
    }

    @Test
    fun `selecting another server while connected switches the tunnel`() {
        val vm = connectedVm(servers = 2)
        vm.selectServer(vm.servers[1].id)
        // The switch waits out the 600 ms pause and then a 1_300 ms start. The log holds the
        // newest session first: Srv2 is still open and Srv1 was closed by the switch.
        advance(600 + 1_300)
        assertEquals(ConnectionState.CONNECTED, vm.connectionState)
        assertEquals(listOf("Srv2", "Srv1"), vm.logs.map { it.serverName })
        assertTrue(vm.logs[0].isActive && !vm.logs[1].isActive)
    }

    @Test
    fun `a failed start shows why and leaves the tunnel down`() {
        // Delegates everything to a SimulatedTunnel except start, which always throws the error
        // for missing administrator rights.
        val admin = object : Tunnel by SimulatedTunnel() {
            override suspend fun start(config: String, dns: String) = throw TunnelError.NeedsAdmin()
        }
        val vm = viewModel(store(dir), admin)
        vm.addFromClipboard(key(1))
        vm.toggle()
        advance()
        assertEquals(ConnectionState.DISCONNECTED, vm.connectionState)
        assertEquals("Run Pump VPN as administrator to connect", vm.message?.text)
    }

    @Test
    fun `a dropped tunnel is reconnected, and given up after five failed tries`() {
        val tunnel = SimulatedTunnel()
        var failing = false
        // Behaves like the wrapped tunnel until `failing` is set, and from then on every start
        // throws. Calling stop on the inner tunnel simulates a drop that the view model did not
        // ask for.
        val flaky = object : Tunnel by tunnel {
            override suspend fun start(config: String, dns: String) =
                if (failing) throw TunnelError.Failed("down") else tunnel.start(config, dns)
        }
        val vm = connectedVm(flaky)
        tunnel.stop()
        advance()
        assertEquals("Connection lost", vm.message?.text)
        // The reconnect waits 2_000 ms and then takes the usual 1_300 ms start.
        advance(2_000 + 1_300)
        assertEquals(ConnectionState.CONNECTED, vm.connectionState)
        assertEquals("Connection restored", vm.message?.text)

        failing = true
        tunnel.stop()
        // 6 × 2_100 = 12_600 ms leaves room for the five failed retries the title names. The
        // 10_000 ms advance below then checks that no further attempt brings the connection back.
        advance(6 * 2_100L)
        assertEquals(ConnectionState.DISCONNECTED, vm.connectionState)
        assertEquals("Couldn't connect", vm.message?.text)
        advance(10_000)
        assertEquals(ConnectionState.DISCONNECTED, vm.connectionState)
    }

    @Test
    fun `a connection up at quit comes back at the next launch, one turned off does not`() {
        // Shutting down while connected leaves the store marked as connected, so the next view
        // model over the same folder connects again in restoreConnection. Switching off with
        // toggle clears that mark, so the third launch stays down.
        connectedVm().shutdown()
        val next = viewModel(store(dir))
        next.restoreConnection()
        advance(1_300)
        assertEquals(ConnectionState.CONNECTED, next.connectionState)
        next.toggle()
        val third = viewModel(store(dir))
        third.restoreConnection()
        advance(1_300)
        assertEquals(ConnectionState.DISCONNECTED, third.connectionState)
    }

    @Test
    fun `a counter reset mid-session keeps the session total growing`() {
        var reading = 5_000L
        val simulated = SimulatedTunnel()
        val counters = object : Tunnel by simulated {
            // stats reports `reading` as its first value and 0 as its second, so the test controls
            // the counter exactly.
            override suspend fun stats() = reading to 0L
        }
        val vm = connectedVm(counters)
        advance(1_000)
        reading = 1_200
        advance(1_000)
        reading = 1_300
        advance(1_000)
        // 5_000 bytes are counted first. The drop to 1_200 is read as a counter reset, so all
        // 1_200 bytes count. The step to 1_300 adds 100. That gives 5_000 + 1_200 + 100 = 6_300.
        assertEquals(6_300L, vm.logs.first().bytes)
    }

    @Test
    fun `deleting the server in use in a switch pause or a reconnect gap disconnects`() {
        val switching = connectedVm(servers = 2)
        switching.selectServer(switching.servers[1].id)
        // 100 ms falls inside the 600 ms pause before the switch. Deleting the target there must
        // cancel the pending start.
        advance(100)
        switching.deleteServer(switching.servers[1].id)
        advance(600 + 1_300)
        assertEquals(ConnectionState.DISCONNECTED, switching.connectionState)

        val tunnel = SimulatedTunnel()
        // Uses its own subfolder so that this view model does not share a store file with the
        // first one in this test.
        val dropped = connectedVm(tunnel, servers = 2, at = File(dir, "second").apply { mkdirs() })
        tunnel.stop()
        advance()
        // The selected server is deleted during the 2_000 ms gap before the reconnect, so the
        // reconnect must not start.
        dropped.deleteServer(dropped.selectedId!!)
        advance(2_000 + 1_300)
        assertEquals(ConnectionState.DISCONNECTED, dropped.connectionState)
    }
}
