/*
 * Runs GeoLookup.location against a local HTTP server that records which IP each request asks for
 * and answers with fixed JSON, or with text that is not JSON. The test checks three things: the
 * port and the IPv6 brackets are removed before the request, the country code is upper-cased, and
 * a failed, malformed or odd answer gives null. The list of recorded requests also shows which
 * answers are cached and which are asked for again.
 */
package com.brisavio.desktop

import com.brisavio.desktop.core.GeoLookup
import com.brisavio.desktop.core.ServerLocation
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class GeoLookupTest {
    @Test
    fun `hosts are stripped of ports and brackets, and bad answers give no location`() = runBlocking {
        val asked = mutableListOf<String>()
        // PUMP_GEO_URL (set for the tests) points GeoLookup at this server.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 18766), 0).apply {
            createContext("/") { ex ->
                val ip = ex.requestURI.path.removePrefix("/")
                asked += ip
                val body = when (ip) {
                    "8.8.8.8" -> """{"success":true,"country_code":"us","country":"United States"}"""
                    "2001:db8::1" -> """{"success":true,"country_code":"DE","country":"Germany"}"""
                    "10.0.0.1" -> """{"success":false,"message":"reserved range"}"""
                    "10.0.0.2" -> """{"success":true,"country_code":"XYZ","country":"Nowhere"}"""
                    else -> "not json"
                }
                ex.sendResponseHeaders(200, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        try {
            assertEquals(ServerLocation("US", "United States"), GeoLookup.location("8.8.8.8:443"))
            assertEquals(ServerLocation("US", "United States"), GeoLookup.location("8.8.8.8"))
            assertEquals(ServerLocation("DE", "Germany"), GeoLookup.location("[2001:db8::1]:443"))
            assertNull(GeoLookup.location("10.0.0.1:443"))
            assertNull(GeoLookup.location("10.0.0.1:443"))
            // A three-letter country code is rejected even when success is true. Text that is not
            // JSON also gives null.
            assertNull(GeoLookup.location("10.0.0.2"))
            assertNull(GeoLookup.location("10.0.0.3"))
            assertNull(GeoLookup.location(""))
            assertEquals(listOf("8.8.8.8", "2001:db8::1", "10.0.0.1", "10.0.0.1", "10.0.0.2", "10.0.0.3"), asked)
        } finally {
            server.stop(0)
        }
    }
}
