package com.brisavio.desktop.core

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Resolves a server's country from its IP through the ipwho.is API.
 * Results are cached per host for the session.
 */
object GeoLookup {
    /** PUMP_GEO_URL points the lookups at another server of the same API, e.g. one on this machine. */
    private val BASE_URL: String = System.getenv("PUMP_GEO_URL") ?: "https://ipwho.is"
    private val cache = ConcurrentHashMap<String, ServerLocation>()
    private val http: HttpClient =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build()

    /** Country for the given server address (ip[:port] or bare ip), or null. */
    suspend fun location(address: String): ServerLocation? {
        val ip = hostOf(address)
        if (ip.isEmpty()) return null
        // Only successful lookups are cached; failures are retried on the next call.
        cache[ip]?.let { return it }
        // The HTTP send blocks, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val loc = runCatching {
                val req = HttpRequest.newBuilder(URI("$BASE_URL/$ip"))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build()
                val body = http.send(req, HttpResponse.BodyHandlers.ofString()).body()
                val obj = JSONObject(body)
                // A body without success=true yields null, and nothing is cached.
                if (!obj.optBoolean("success")) return@runCatching null
                val cc = obj.optString("country_code").uppercase()
                val name = obj.optString("country")
                // Anything other than a two-letter code with a non-empty name counts as no result.
                if (cc.length != 2 || name.isEmpty()) null else ServerLocation(cc, name)
            }.getOrNull()
            loc?.also { cache[ip] = it }
        }
    }

    /** Strip an optional :port (and surrounding [ ] for IPv6) to get the IP. */
    private fun hostOf(address: String): String {
        // Example: "[2001:db8::1]:443" becomes "2001:db8::1".
        if (address.startsWith("[")) return address.substringAfter('[').substringBefore(']')
        // bare IPv6 has multiple ':' and no port; v4/host has at most one ':'
        val colons = address.count { it == ':' }
        return if (colons == 1) address.substringBefore(':') else address
    }
}
