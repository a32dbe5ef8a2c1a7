/*
 * Tests XrayConfigBuilder on reality and ws/tls keys, in plain and TUN modes, and tests XrayTunnel
 * with a real process. The config tests read the generated JSON: the inbounds, the proxy outbound
 * and the other outbounds, metrics, DNS and the first routing rule. The tunnel tests start the
 * core binary, relay a request through its HTTP port, read the byte counters, and check the error
 * for a missing core and how a cancelled start ends.
 */
package com.brisavio.desktop

import com.brisavio.desktop.core.XrayConfigBuilder
import com.brisavio.desktop.vpn.TunnelError
import com.brisavio.desktop.vpn.TunnelState
import com.brisavio.desktop.vpn.XrayTunnel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class XrayTest {
    /**
     * 18_081 is the metrics port passed to the builder, and `ip` is the resolved server address
     * that goes into the routing rules.
     */
    private fun config(key: String, tun: Boolean = false, dns: String = "", ip: String? = null) =
        XrayConfigBuilder.build(key, dns, tun, 18_081, ip)

    /**
     * Returns the first inbound with the given protocol, or null if there is none.
     */
    private fun JSONObject.inbound(protocol: String) =
        getJSONArray("inbounds").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("protocol") == protocol } }

    @Test
    fun `a reality key becomes the proxy outbound behind SOCKS and HTTP inbounds`() {
        val built = config(key(1), ip = "198.51.100.1")
        assertEquals("198.51.100.1", built.host)
        val json = JSONObject(built.json)
        val proxy = json.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("proxy", proxy.getString("tag"))
        assertEquals("AAAA", proxy.getJSONObject("streamSettings").getJSONObject("realitySettings").getString("publicKey"))
        assertEquals(10808, json.inbound("socks")!!.getInt("port"))
        assertEquals(built.httpProxyPort, json.inbound("http")!!.getInt("port"))
        assertNull(json.inbound("tun"))
        assertEquals("127.0.0.1:18081", json.getJSONObject("metrics").getString("listen"))
        assertTrue(json.getJSONObject("policy").getJSONObject("system").getBoolean("statsOutboundDownlink"))
        assertEquals("1.1.1.1", json.getJSONObject("dns").getJSONArray("servers").getString(0))
        val first = json.getJSONObject("routing").getJSONArray("rules").getJSONObject(0)
        // The first routing rule sends traffic to the server's own IP out through "direct", so the
        // tunnel's traffic does not go back through the proxy.
        assertEquals("198.51.100.1" to "direct", first.getJSONArray("ip").getString(0) to first.getString("outboundTag"))
        val tags = json.getJSONArray("outbounds").let { a -> (1 until a.length()).map { a.getJSONObject(it).getString("tag") } }
        // Every outbound after the first, proxy one must be one of NON_PROXY_TAGS.
        assertEquals(XrayConfigBuilder.NON_PROXY_TAGS, tags.toSet())
    }

    @Test
    fun `a ws tls key carries its transport, and TUN mode replaces the HTTP inbound`() {
        val ws = "vless://id@edge.example:443?type=ws&security=tls&host=cdn.example&path=%2Fws&alpn=h2,http/1.1#w"
        val built = config(ws, tun = true, dns = "9.9.9.9")
        val json = JSONObject(built.json)
        val stream = json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings")
        assertEquals("/ws", stream.getJSONObject("wsSettings").getString("path"))
        assertEquals("cdn.example", stream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        assertEquals("cdn.example", stream.getJSONObject("tlsSettings").getString("serverName"))
        assertEquals(2, stream.getJSONObject("tlsSettings").getJSONArray("alpn").length())
        // TUN mode adds a tun inbound and keeps SOCKS but drops the HTTP inbound, so httpProxyPort
        // is null.
        assertTrue(json.inbound("tun") != null && json.inbound("socks") != null)
        assertNull(json.inbound("http"))
        assertNull(built.httpProxyPort)
        assertEquals("9.9.9.9", json.getJSONObject("dns").getJSONArray("servers").getString(0))
    }

    @Test
    fun `an unparseable key is refused as an invalid key`() {
        assertFalse(XrayConfigBuilder.isParseable("vless://no-host"))
        // isParseable and build refuse the same key. build throws InvalidKey rather than returning
        // a result.
        assertFailsWith<TunnelError.InvalidKey> { config("vless://no-host") }
    }

    @Test
    fun `the tunnel runs the core, relays through its HTTP port and counts the bytes`(@TempDir empty: File) = runBlocking {
        // A folder with no core in it fails at start with CoreMissing.
        assertFailsWith<TunnelError.CoreMissing> { XrayTunnel(empty, false).start(key(1), "") }
        // PUMP_PROBE_URL (set for the tests) points the probe at this server.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 18765), 0).apply {
            createContext("/") { ex ->
                val body = ByteArray(50_000) { 'x'.code.toByte() }
                // /generate_204 gets a 204 with length -1, which sends no body. Every other path
                // gets a 50_000-byte body.
                ex.sendResponseHeaders(if (ex.requestURI.path == "/generate_204") 204 else 200, if (ex.requestURI.path == "/generate_204") -1 else body.size.toLong())
                ex.responseBody.use { if (ex.requestURI.path != "/generate_204") it.write(body) }
            }
            start()
        }
        // Starts the core binary from stubs/xray with a key aimed at the local host, with security
        // off.
        val tunnel = XrayTunnel(File("stubs/xray").absoluteFile, false)
        try {
            tunnel.start("vless://id@127.0.0.1:443?security=none#local", "")
            assertEquals(TunnelState.CONNECTED, tunnel.state.value)
            val via = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", tunnel.localHttpProxyPort!!))
            val conn = URI("http://127.0.0.1:18765/file").toURL().openConnection(via) as HttpURLConnection
            assertEquals(50_000, conn.inputStream.use { it.readBytes() }.size)
            // The first value from stats counts at least the 50_000 body bytes that came through
            // the proxy.
            assertTrue(tunnel.stats()!!.first >= 50_000)
        } finally {
            tunnel.stop()
            server.stop(0)
        }
        assertEquals(TunnelState.DISCONNECTED, tunnel.state.value)
    }

    @Test
    fun `a start cancelled while the core comes up ends as a cancellation`(@TempDir core: File) {
        // This core only sleeps, so the start is still waiting for it when the cancel arrives.
        File(core, "xray").apply { writeText("#!/bin/sh\nexec sleep 30\n"); setExecutable(true) }
        val tunnel = XrayTunnel(core, false)
        val attempt = CoroutineScope(Dispatchers.Default).async { tunnel.start(key(1), "") }
        runBlocking { tunnel.state.first { it == TunnelState.CONNECTING } }
        // The wait makes sure the cancel lands while the core is starting, not before the process
        // is launched.
        Thread.sleep(500)
        attempt.cancel()
        // Cancelling the start surfaces as CancellationException, not as a TunnelError, and the
        // state falls back to DISCONNECTED.
        assertIs<CancellationException>(runBlocking { runCatching { attempt.await() }.exceptionOrNull() })
        assertEquals(TunnelState.DISCONNECTED, tunnel.state.value)
    }
}
