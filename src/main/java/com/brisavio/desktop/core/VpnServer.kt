/*
 * Holds one server's name, config text and traffic counters as an immutable value, derives
 * host:port from the config, and converts to and from JSONObject, with fromJson reading the keys
 * toJson writes.
 */
package com.brisavio.desktop.core

import org.json.JSONObject
import java.util.UUID

/**
 * A single VPN server entry (config + display name + traffic counters).
 */
data class VpnServer(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val config: String,
    val totalBytes: Long = 0L,
    val downBytes: Long = 0L,
    val upBytes: Long = 0L,
    val subscriptionId: String? = null
) {
    /** Host:port parsed from the config URL (the part after '@', up to '?', '#' or '/'). */
    val address: String
        get() {
            val at = config.indexOf('@')
            if (at == -1) return ""
            val afterAt = config.substring(at + 1)
            val end = afterAt.indexOfFirst { it == '?' || it == '#' || it == '/' }
            return if (end == -1) afterAt else afterAt.substring(0, end)
        }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("config", config)
        put("totalBytes", totalBytes)
        put("downBytes", downBytes)
        put("upBytes", upBytes)
        // The key is left out when null; fromJson reads a missing or empty value back as null.
        subscriptionId?.let { put("subscriptionId", it) }
    }

    companion object {
        /**
         * getString throws JSONException when id, name or config is missing, while absent counters
         * become 0 through optLong.
         */
        fun fromJson(o: JSONObject) = VpnServer(
            id = o.getString("id"),
            name = o.getString("name"),
            config = o.getString("config"),
            totalBytes = o.optLong("totalBytes"),
            downBytes = o.optLong("downBytes"),
            upBytes = o.optLong("upBytes"),
            subscriptionId = o.optString("subscriptionId").ifEmpty { null }
        )
    }
}
