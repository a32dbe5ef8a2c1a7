package com.brisavio.desktop.core

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/**
 * HTTP client for remote subscription URLs.
 */
object SubscriptionClient {

    /** User-Agent for subscription requests, carrying the app version from system properties. */
    val userAgent: String
        get() {
            val version = System.getProperty("pump.version")
                ?: System.getProperty("jpackage.app-version")
                ?: "1.0.0"
            return "v2rayNG/1.10.0 BrisaVio/$version"
        }

    private const val TIMEOUT_MS = 15_000
    private const val MAX_BODY_BYTES = 4 * 1024 * 1024

    /** True when [text] is an HTTPS URL with a host — detects a pasted subscription link. */
    fun isSubscriptionUrl(text: String): Boolean {
        val trimmed = text.trim()
        if (!trimmed.startsWith("https://", ignoreCase = true)) return false
        return runCatching { URI(trimmed).host.isNullOrBlank().not() }.getOrDefault(false)
    }

    /**
     * Fetches and parses a subscription. Tries a direct connection first; if that
     * fails and [proxyPort] is given, retries through the local HTTP proxy on that
     * port. Throws [SubscriptionException] on any failure or an empty result.
     */
    fun fetch(url: String, userAgent: String, proxyPort: Int? = null): SubscriptionPayload {
        // A malformed URL fails as NETWORK without opening any connection.
        if (!isSubscriptionUrl(url)) throw SubscriptionException(SubscriptionError.NETWORK)
        return fetchWithFallback(url, userAgent, proxyPort)
    }

    internal fun fetchWithFallback(
        url: String,
        userAgent: String,
        proxyPort: Int?,
    ): SubscriptionPayload {
        return try {
            fetchVia(url, userAgent, Proxy.NO_PROXY)
        } catch (e: SubscriptionException) {
            // Every SubscriptionException triggers the proxy retry, including HTTP and NO_SERVERS.
            // If the retry fails, its error replaces the direct one.
            if (proxyPort == null) throw e
            val through = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", proxyPort))
            fetchVia(url, userAgent, through)
        }
    }

    private fun fetchVia(url: String, userAgent: String, proxy: Proxy): SubscriptionPayload {
        val conn = try {
            (URI(url.trim()).toURL().openConnection(proxy) as HttpURLConnection)
        } catch (e: Exception) {
            throw SubscriptionException(SubscriptionError.NETWORK)
        }
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("User-Agent", userAgent)
            conn.setRequestProperty("Accept", "*/*")

            val body = try {
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    throw SubscriptionException(SubscriptionError.HTTP)
                }
                readCapped(conn)
            } catch (e: SubscriptionException) {
                throw e
            } catch (e: Exception) {
                throw SubscriptionException(SubscriptionError.NETWORK)
            }

            // Response headers are handed to the parser, with their text repaired.
            val payload = SubscriptionPayload.parse(body) { name ->
                conn.getHeaderField(name)?.let { repairHeaderText(it) }
            }
            // An empty result counts as a failure, so the caller never gets a payload without
            // entries.
            if (payload.entries.isEmpty()) throw SubscriptionException(SubscriptionError.NO_SERVERS)
            return payload
        } finally {
            conn.disconnect()
        }
    }

    private fun readCapped(conn: HttpURLConnection): String {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        conn.inputStream.use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
                // The cap is checked after each write, so the body can pass 4 MiB by up to one 16
                // KiB buffer before this throws.
                if (out.size() > MAX_BODY_BYTES) {
                    throw SubscriptionException(SubscriptionError.NO_SERVERS)
                }
            }
        }
        return out.toString("UTF-8")
    }

    /**
     * Reinterprets header text whose characters are all ≤ 0xFF, and not all ASCII,
     * as Latin-1-decoded UTF-8 bytes. Plain ASCII, text with characters above 0xFF,
     * and text that is not valid UTF-8 are returned unchanged.
     */
    internal fun repairHeaderText(value: String): String {
        // ASCII-only text is left as is, since Latin-1 and UTF-8 read it the same way. For
        // example, "Ã©" is the chars 0xC3 0xA9, which decode as UTF-8 to "é".
        if (value.all { it.code < 128 }) return value
        // A char above 0xFF cannot come from Latin-1 decoding, so the text is taken as already
        // correct.
        if (value.any { it.code > 0xFF }) return value
        return runCatching {
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            decoder.decode(ByteBuffer.wrap(value.toByteArray(Charsets.ISO_8859_1))).toString()
        }.getOrDefault(value)
    }
}
