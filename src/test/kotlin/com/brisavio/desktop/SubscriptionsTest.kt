/*
 * Tests the subscription feature at three levels. SubscriptionPayload parses bodies and headers
 * and merges the fetched entries into existing servers. SubscriptionClient fetches over real HTTP,
 * directly and through a proxy port, and maps failures to SubscriptionError. The view model adds,
 * renames, refreshes, schedules and deletes subscriptions using an injected download function.
 * That function builds payloads from the local `body` list or throws the error held in `fail`, so
 * a test can change the outcome of the next refresh.
 */
package com.brisavio.desktop

import com.brisavio.desktop.core.SubscriptionClient
import com.brisavio.desktop.core.SubscriptionEntry
import com.brisavio.desktop.core.SubscriptionError
import com.brisavio.desktop.core.SubscriptionException
import com.brisavio.desktop.core.SubscriptionPayload
import com.brisavio.desktop.core.VpnServer
import com.brisavio.desktop.ui.ConnectionState
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SubscriptionsTest : VirtualTime() {
    @TempDir lateinit var dir: File

    /**
     * Encodes the lines, joined by newlines, in standard padded Base64, the usual form of a
     * subscription body.
     */
    private fun b64(vararg lines: String) = Base64.getEncoder().encodeToString(lines.joinToString("\n").toByteArray())

    private val headers = mapOf(
        "profile-title" to "base64:" + Base64.getEncoder().encodeToString("Example Space".toByteArray()),
        "subscription-userinfo" to "upload=100; download=900; total=5000; expire=1900000000; junk",
        "profile-update-interval" to "500",
    )

    @Test
    fun `a payload is read from base64 or plain bodies and its headers`() {
        // Lines that are not keys are dropped, and the repeated key(1) appears only once, leaving
        // three entries.
        val p = SubscriptionPayload.parse(b64(key(1), key(2), "not a key", key(1), key(3))) { headers[it] }
        assertEquals(listOf("Srv1", "Srv2", "Srv3"), p.entries.map { it.name })
        assertEquals("Example Space", p.title)
        assertEquals(listOf(100L, 900L, 5000L, 1900000000L), listOf(p.uploadBytes, p.downloadBytes, p.totalBytes, p.expireAt))
        // The requested 500 hours is capped at 168. Without the interval header, the default is 24
        // hours, as the last assertion shows.
        assertEquals(168, p.updateIntervalHours)
        val urlSafe = Base64.getUrlEncoder().withoutPadding().encodeToString("${key(4)}\n".toByteArray())
        // URL-safe Base64 without padding is accepted too, and so is a plain-text body with
        // surrounding spaces and blank lines.
        assertEquals(listOf(key(4)), SubscriptionPayload.parseEntries(urlSafe).map { it.config })
        assertEquals(listOf(key(5)), SubscriptionPayload.parseEntries("  ${key(5)}  \n\n").map { it.config })
        assertEquals(24, SubscriptionPayload.parse(key(1)) { null }.updateIntervalHours)
    }

    @Test
    fun `a merge keeps ids, user names and the connected server`() {
        val renamed = VpnServer("a", "Mine", key(1), subscriptionId = "s")
        val moved = VpnServer("b", "Srv2", key(2).replace("198.51.100.2", "203.0.113.2"), subscriptionId = "s")
        val active = VpnServer("c", "Srv7", key(7), subscriptionId = "s")
        val gone = VpnServer("d", "Srv8", key(8), subscriptionId = "s")
        val entries = listOf(SubscriptionEntry(key(1), "Srv1"), SubscriptionEntry(key(2), "Srv2"), SubscriptionEntry(key(3), "Srv3"))
        // Existing servers keep their ids and user-given names when their key is still listed ("a"
        // stays "Mine"). Server "b" has the same name but a different host and is matched by that
        // name, taking the new config from key(2). The unmatched key(3) gets its id from the
        // generator, "new". "d" is no longer listed and is dropped, but "c" stays, after the
        // listed entries, because it is keepId, the connected server.
        val merged = SubscriptionPayload.merge(listOf(renamed, moved, active, gone), entries, "s", keepId = "c") { "new" }
        assertEquals(listOf("a" to "Mine", "b" to "Srv2", "new" to "Srv3", "c" to "Srv7"), merged.map { it.id to it.name })
        assertEquals(key(2), merged[1].config)
    }

    @Test
    fun `the client downloads directly, then through the proxy, and maps failures`() {
        var agent: String? = null
        // Port 0 lets the system choose a free port. The handler records the User-Agent and
        // answers by path: /sub has two keys, /empty has none, and anything else gets a 404.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                agent = ex.requestHeaders.getFirst("User-Agent")
                val (code, body) = when (ex.requestURI.path) {
                    "/sub" -> 200 to b64(key(1), key(2))
                    "/empty" -> 200 to "nothing here"
                    else -> 404 to "missing"
                }
                // The header value is written as escaped characters, and the client has to turn it
                // back into "Café".
                ex.responseHeaders.add("profile-title", "Caf\u00c3\u00a9")
                ex.sendResponseHeaders(code, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            // A null proxy port means only the direct attempt is made.
            val payload = SubscriptionClient.fetchWithFallback("$base/sub", SubscriptionClient.userAgent, null)
            assertEquals(2, payload.entries.size)
            assertEquals("Café", payload.title)
            assertTrue(agent!!.startsWith("v2rayNG/"))
            fun error(url: String, port: Int? = null) =
                assertFailsWith<SubscriptionException> { SubscriptionClient.fetchWithFallback(url, "ua", port) }.error
            // A 404 maps to HTTP, a 200 with no keys to NO_SERVERS, and a host under .invalid,
            // which never resolves, to NETWORK.
            assertEquals(SubscriptionError.HTTP, error("$base/gone"))
            assertEquals(SubscriptionError.NO_SERVERS, error("$base/empty"))
            assertEquals(SubscriptionError.NETWORK, error("http://sub.invalid/sub"))
            assertEquals(SubscriptionError.NETWORK, assertFailsWith<SubscriptionException> { SubscriptionClient.fetch("$base/sub", "ua") }.error)
            // The direct attempt cannot resolve the host; the local "proxy" answers instead.
            assertEquals(2, SubscriptionClient.fetchWithFallback("http://sub.invalid/sub", "ua", server.address.port).entries.size)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a link is added, renamed, refreshed and deleted through the view model`() {
        var body = listOf(key(1), key(2), key(3))
        var fail: SubscriptionError? = null
        val vm = viewModel(store(dir), download = { _, _ ->
            fail?.let { throw SubscriptionException(it) }
            SubscriptionPayload.parse(b64(*body.toTypedArray())) { headers[it] }
        })
        var closed = false
        vm.newConfig = "https://sub.example.test/a"
        vm.submitAdd { closed = true }
        // The add runs on the view model's dispatcher, so addBusy is true until the clock
        // advances. Only after that does the sheet close.
        assertTrue(vm.addBusy)
        advance()
        assertTrue(closed)
        val sub = vm.subscriptions.single()
        assertEquals("Example Space", sub.displayName)
        // Used bytes are upload plus download from the header: 100 + 900 = 1000.
        assertEquals(1000L, sub.usedBytes)
        assertEquals(3, vm.serversOf(sub.id).size)

        vm.renameSubscription(sub.id, "Work")
        vm.renameServer(vm.serversOf(sub.id)[0].id, "Fast")
        body = listOf(key(1), key(4))
        vm.refreshSubscription(sub.id)
        advance()
        assertEquals("Work", vm.subscriptions.single().displayName)
        // The refresh keeps the user's names for the subscription and for key(1) ("Fast"). key(4)
        // arrives under its remark, and key(2) and key(3) are removed.
        assertEquals(listOf("Fast", "Srv4"), vm.serversOf(sub.id).map { it.name })

        fail = SubscriptionError.NETWORK
        vm.refreshSubscription(sub.id)
        advance()
        assertEquals(SubscriptionError.NETWORK, vm.subscriptionErrors[sub.id])
        // A failed refresh is recorded against the subscription id and leaves its servers as they
        // were.
        assertEquals(2, vm.serversOf(sub.id).size)

        vm.newConfig = "https://sub.example.test/b"
        fail = SubscriptionError.HTTP
        vm.submitAdd { }
        advance()
        // A failure while adding a new link is shown in addError in user-facing words.
        assertEquals("The subscription server refused the request. The link may be out of date.", vm.addError)

        vm.selectServer(vm.serversOf(sub.id)[0].id)
        vm.toggle()
        advance(1_300)
        assertTrue(vm.isTunnelOnSubscription(sub.id))
        // Deleting the subscription that carries the tunnel disconnects first, then removes its
        // servers, in memory and on disk.
        vm.deleteSubscription(sub.id)
        assertEquals(ConnectionState.DISCONNECTED, vm.connectionState)
        assertTrue(vm.subscriptions.isEmpty() && vm.servers.isEmpty())
        assertTrue(viewModel(store(dir)).servers.isEmpty())
    }

    @Test
    fun `only due subscriptions refresh, a failure backs off, and a failed paste says why`() {
        var calls = 0
        var fail = false
        val vm = viewModel(store(dir), download = { _, _ ->
            calls++
            if (fail) throw SubscriptionException(SubscriptionError.NETWORK)
            SubscriptionPayload.parse(key(1)) { if (it == "profile-update-interval") "1" else null }
        })
        vm.addFromClipboard("https://sub.example.test/a")
        advance()
        assertEquals("Subscription added", vm.message?.text)
        vm.refreshDueSubscriptions()
        // 3_000_000 ms is under an hour, so this call starts no download and calls stays at 1.
        advance(3_000_000)
        vm.refreshDueSubscriptions()
        assertEquals(1, calls)
        fail = true
        // Now 3_700_000 ms have passed, so the subscription is due and the next call fails. The
        // call made again at the same moment starts no second download, so a failure backs off.
        advance(700_000)
        vm.refreshDueSubscriptions()
        advance()
        vm.refreshDueSubscriptions()
        advance()
        assertEquals(2, calls)
        // Another 600_000 ms lets the retry through, so the back-off after a failure is no longer
        // than ten minutes.
        advance(600_000)
        vm.refreshDueSubscriptions()
        advance()
        assertEquals(3, calls)

        vm.addFromClipboard("https://sub.example.test/b")
        advance()
        assertEquals("Couldn't reach the subscription server. Check the link and your connection.", vm.message?.text)
        // The failed paste shows the network error text and adds no second subscription.
        assertEquals(1, vm.subscriptions.size)
    }
}
