package com.brisavio.desktop.core

import java.net.URLDecoder
import java.util.Locale

val DNS_PRESETS: List<DnsOption> = listOf(
    DnsOption("Cloudflare", "1.1.1.1"),
    DnsOption("Google", "8.8.8.8"),
    DnsOption("AdGuard", "94.140.14.14"),
    DnsOption("Quad9", "9.9.9.9"),
)

/** Format an elapsed-ms duration as HH:MM:SS. */
fun formatDuration(ms: Long): String {
    // Negative input shows as 00:00:00; hours are not capped, so 100 hours prints 100:00:00.
    val total = ms.coerceAtLeast(0) / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return String.format(Locale.ROOT, "%02d:%02d:%02d", h, m, s)
}

/** Human readable byte size (1.2 KB / 3.4 MB / 5.67 GB). */
fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) return "$bytes B"
    // Example: 1536 bytes gives 1.5 KB.
    val kb = bytes / 1024.0
    if (kb < 1024.0) return fixed(kb, 1) + " KB"
    val mb = kb / 1024.0
    if (mb < 1024.0) return fixed(mb, 1) + " MB"
    return fixed(mb / 1024.0, 2) + " GB"
}

/** Rounds [v] to [decimals] places and always prints exactly that many. */
private fun fixed(v: Double, decimals: Int): String {
    var factor = 1L
    repeat(decimals) { factor *= 10 }
    // Example: v=1.25, decimals=1 gives factor 10 and scaled 13, printed as "1.3".
    val scaled = Math.round(v * factor)
    val frac = (scaled % factor).toString().padStart(decimals, '0')
    return "${scaled / factor}.$frac"
}

/** Derive a stable display name from a config's #fragment, else "Server". */
fun deriveName(config: String): String {
    val hash = config.indexOf('#')
    if (hash != -1) {
        val frag = config.substring(hash + 1)
        // Bad percent-escapes keep the raw fragment; a blank fragment falls back to "Server", and
        // names are cut to 40 chars.
        val decoded = runCatching { URLDecoder.decode(frag, "UTF-8") }.getOrDefault(frag).trim()
        if (decoded.isNotEmpty()) return decoded.take(40)
    }
    return "Server"
}
