/*
 * Stores one connection-history row and converts it to and from a JSONObject using matching keys,
 * so a row written by toJson reads back through fromJson.
 */
package com.brisavio.desktop.core

import org.json.JSONObject

/** One row of the per-connection history (serialisable to JSON). */
data class ConnectionLog(
    val serverName: String,
    val serverIp: String,
    val connectedAt: Long,
    val disconnectedAt: Long, // 0 = still active
    val bytes: Long,
) {
    /**
     * Zero or negative counts as active, so negative timestamps also read as active.
     */
    val isActive: Boolean get() = disconnectedAt <= 0L

    fun toJson(): JSONObject = JSONObject()
        .put("serverName", serverName)
        .put("serverIp", serverIp)
        .put("connectedAt", connectedAt)
        .put("disconnectedAt", disconnectedAt)
        .put("bytes", bytes)

    companion object {
        // Absent keys take the optString/optLong defaults, so a missing disconnectedAt becomes 0
        // and the row reads as active.
        fun fromJson(o: JSONObject) = ConnectionLog(
            serverName = o.optString("serverName"),
            serverIp = o.optString("serverIp"),
            connectedAt = o.optLong("connectedAt"),
            disconnectedAt = o.optLong("disconnectedAt"),
            bytes = o.optLong("bytes"),
        )
    }
}
