/*
 * Holds one subscription's link, traffic counters, expiry and refresh interval, derives its
 * display name and its expiry and refresh-due state, and round-trips through JSON. A fetched
 * payload is merged in by updatedFrom, which also stamps the update time that isDue measures from.
 */
package com.brisavio.desktop.core

import org.json.JSONObject
import java.net.URI

data class Subscription(
    val id: String,
    val url: String,
    val title: String = "",
    val customName: String = "",
    val uploadBytes: Long = 0,
    val downloadBytes: Long = 0,
    val totalBytes: Long = 0,
    /** Expiry time in seconds; 0 = never expires. */
    val expireAt: Long = 0,
    val updateIntervalHours: Int = SubscriptionPayload.DEFAULT_INTERVAL_HOURS,
    val updatedAt: Long = 0,
) {
    /**
     * Falls back from customName to title, to the URL's host, then to the raw url when the URL
     * cannot be parsed or has no host.
     */
    val displayName: String
        get() = customName.ifBlank { title }.ifBlank {
            runCatching { URI(url).host }.getOrNull().orEmpty().ifBlank { url }
        }

    val usedBytes: Long get() = uploadBytes + downloadBytes

    /**
     * expireAt is in seconds and nowMs in milliseconds, hence the multiplication by 1000.
     */
    fun isExpired(nowMs: Long): Boolean = expireAt > 0 && expireAt * 1000 < nowMs

    /**
     * With a 24-hour interval the threshold is 86,400,000 ms, and the Long literal keeps the
     * product from overflowing Int. An updatedAt of 0 makes the subscription due at once.
     */
    fun isDue(nowMs: Long): Boolean = nowMs - updatedAt >= updateIntervalHours * 3_600_000L

    /**
     * Keeps id, url and customName, so a user's rename survives a refresh.
     */
    fun updatedFrom(payload: SubscriptionPayload, nowMs: Long): Subscription = copy(
        title = payload.title,
        uploadBytes = payload.uploadBytes,
        downloadBytes = payload.downloadBytes,
        totalBytes = payload.totalBytes,
        expireAt = payload.expireAt,
        updateIntervalHours = payload.updateIntervalHours,
        updatedAt = nowMs,
    )

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("url", url).put("title", title).put("customName", customName)
        .put("upload", uploadBytes).put("download", downloadBytes).put("total", totalBytes)
        .put("expire", expireAt).put("intervalHours", updateIntervalHours).put("updatedAt", updatedAt)

    companion object {
        // getString throws if id or url is missing. The other keys default to empty or 0, and the
        // interval defaults to the payload default.
        fun fromJson(o: JSONObject): Subscription = Subscription(
            id = o.getString("id"),
            url = o.getString("url"),
            title = o.optString("title"),
            customName = o.optString("customName"),
            uploadBytes = o.optLong("upload"),
            downloadBytes = o.optLong("download"),
            totalBytes = o.optLong("total"),
            expireAt = o.optLong("expire"),
            updateIntervalHours = o.optInt("intervalHours", SubscriptionPayload.DEFAULT_INTERVAL_HOURS),
            updatedAt = o.optLong("updatedAt"),
        )
    }
}
