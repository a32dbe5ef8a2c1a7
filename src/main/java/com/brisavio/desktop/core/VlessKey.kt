package com.brisavio.desktop.core

import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Разбор VLESS-ключа `vless://UUID@HOST:PORT?params#remark`. Параметры следуют формату Xray-core:
 * `type` — транспорт, `security` — шифрование (none/tls/reality), `host` — расположение транспорта,
 * `sni` — имя сервера для TLS. Из них строится VLESS-исходящее для Xray-core.
 */
class VlessKey private constructor(
    val uuid: String,
    val host: String,
    val port: Int,
    val remark: String,
    val params: Map<String, String>,
) {

    /** Значение необязательного параметра или null, если он пуст/отсутствует. */
    private fun param(name: String): String? = params[name]?.takeIf { it.isNotEmpty() }

    /**
     * Запись `outbounds` для Xray-core: транспорт и шифрование берутся из параметров ключа,
     * mux выключен.
     */
    fun outboundObject(): JSONObject {
        // A missing or empty type falls back to tcp, which later selects rawSettings. A missing
        // security falls back to none, so no TLS or REALITY block is added.
        val network = param("type") ?: "tcp"
        val security = param("security") ?: "none"
        val user = JSONObject()
            .put("id", uuid)
            .put("encryption", param("encryption") ?: "none")
            .put("level", 8)
        // flow is written only when it is present and non-empty. Otherwise the user object has no
        // flow key at all.
        param("flow")?.let { user.put("flow", it) }

        val vnext = JSONArray().put(
            JSONObject()
                .put("address", host)
                .put("port", port)
                .put("users", JSONArray().put(user)),
        )
        val settings = JSONObject().put("vnext", vnext)

        val stream = JSONObject()
            .put("network", network)
            .put("security", security)
        // Any other security string, including none, is still copied into security but adds no
        // settings block.
        when (security) {
            "tls" -> stream.put("tlsSettings", tlsSettings())
            "reality" -> stream.put("realitySettings", realitySettings())
        }
        // Both lookups switch on the same network string. quic has a key but no builder in
        // transportSettings, so no quicSettings is written, and unknown networks get neither.
        transportSettingsKey(network)?.let { key ->
            transportSettings(network)?.let { stream.put(key, it) }
        }
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vless")
            .put("settings", settings)
            .put("streamSettings", stream)
            .put("mux", JSONObject().put("enabled", false))
    }

    /** Список значений, разделённых запятыми, как массив JSON. */
    private fun commaList(value: String): JSONArray =
        JSONArray().apply { value.split(",").forEach { put(it) } }

    private fun tlsSettings(): JSONObject = JSONObject().apply {
        // The name is chosen in order: sni, then the host parameter, then the server address. For
        // example, with no sni and host=a.example, serverName becomes a.example.
        put("serverName", param("sni") ?: param("host") ?: host)
        param("fp")?.let { put("fingerprint", it) }
        param("alpn")?.let { put("alpn", commaList(it)) }
        // Only the exact string "1" enables this. A value such as "true" yields false.
        put("allowInsecure", param("allowInsecure") == "1")
    }

    private fun realitySettings(): JSONObject = JSONObject().apply {
        // Unlike tlsSettings, there is no fallback to the host parameter here.
        put("serverName", param("sni") ?: host)
        param("fp")?.let { put("fingerprint", it) }
        param("pbk")?.let { put("publicKey", it) }
        param("sid")?.let { put("shortId", it) }
        param("spx")?.let { put("spiderX", it) }
        param("pqv")?.let { put("mldsa65Verify", it) }
    }

    private fun transportSettingsKey(network: String): String? = when (network) {
        "xhttp", "splithttp" -> "xhttpSettings"
        "ws" -> "wsSettings"
        "grpc" -> "grpcSettings"
        "httpupgrade" -> "httpupgradeSettings"
        "h2", "http" -> "httpSettings"
        "kcp", "mkcp" -> "kcpSettings"
        "quic" -> "quicSettings"
        "raw", "tcp" -> "rawSettings"
        else -> null
    }

    /**
     * An absent or empty path becomes "/". All the path-based builders below start from this
     * object.
     */
    private fun pathObject(): JSONObject = JSONObject().put("path", param("path") ?: "/")

    private fun httpUpgradeObject(): JSONObject = pathObject().apply {
        param("host")?.let { put("host", it) }
    }

    private fun wsObject(): JSONObject = pathObject().apply {
        // For WebSocket, the host goes into a Host header instead of a host field.
        param("host")?.let { put("headers", JSONObject().put("Host", it)) }
    }

    private fun h2Object(): JSONObject = pathObject().apply {
        // The host is split on commas without trimming, so "a,b" becomes ["a","b"] and "a,,b"
        // keeps an empty entry.
        param("host")?.let { put("host", commaList(it)) }
    }

    private fun xhttpObject(): JSONObject = pathObject().apply {
        param("host")?.let { put("host", it) }
        param("mode")?.let { put("mode", it) }
    }

    /**
     * serviceName falls back to path, then to an empty string. multiMode is true only when mode is
     * exactly "multi".
     */
    private fun grpcObject(): JSONObject = JSONObject()
        .put("serviceName", param("serviceName") ?: param("path") ?: "")
        .put("multiMode", param("mode") == "multi")

    /**
     * The header type defaults to none, and seed is added only when it is non-empty.
     */
    private fun seedObject(): JSONObject = JSONObject()
        .put("header", JSONObject().put("type", param("headerType") ?: "none")).apply {
            param("seed")?.let { put("seed", it) }
        }

    /**
     * Only headerType=http adds request headers. Any other value produces header type none.
     */
    private fun rawObject(): JSONObject = if (param("headerType") == "http") {
        val header = JSONObject().put("type", "http").apply {
            param("host")?.let {
                put("request", JSONObject().put("headers", JSONObject().put("Host", commaList(it))))
            }
        }
        JSONObject().put("header", header)
    } else {
        JSONObject().put("header", JSONObject().put("type", "none"))
    }

    /** Настройки транспорта или null для транспортов, которым не нужна отдельная настройка. */
    private fun transportSettings(network: String): JSONObject? = when (network) {
        "xhttp", "splithttp" -> xhttpObject()
        "ws" -> wsObject()
        "grpc" -> grpcObject()
        "httpupgrade" -> httpUpgradeObject()
        "h2", "http" -> h2Object()
        "kcp", "mkcp" -> seedObject()
        "raw", "tcp" -> rawObject()
        else -> null
    }

    companion object {
        private const val SCHEME = "vless://"

        /** Разбирает ключ или возвращает null, если строка не является ключом VLESS. */
        fun parse(uri: String): VlessKey? {
            val trimmed = uri.trim()
            // The scheme check ignores case. Slicing by SCHEME.length still works because the
            // prefix has the same length in any case.
            if (!trimmed.lowercase().startsWith(SCHEME)) return null
            val body = trimmed.substring(SCHEME.length)

            // The fragment is cut at the first '#', so a '#' inside the query ends the query
            // there.
            val fragIdx = body.indexOf('#')
            val rawRemark = if (fragIdx != -1) body.substring(fragIdx + 1) else ""
            val withoutFrag = if (fragIdx != -1) body.substring(0, fragIdx) else body

            val qIdx = withoutFrag.indexOf('?')
            val authority = if (qIdx != -1) withoutFrag.substring(0, qIdx) else withoutFrag
            val rawQuery = if (qIdx != -1) withoutFrag.substring(qIdx + 1) else ""

            // The uuid is the text before the first '@'. For example, "id@h:443" gives uuid "id"
            // and hostPort "h:443".
            val at = authority.indexOf('@')
            if (at == -1) return null
            val uuid = authority.substring(0, at)
            var hostPort = authority.substring(at + 1)
            // Anything after the first '/' in host:port is dropped before the port is read.
            val slash = hostPort.indexOf('/')
            if (slash != -1) hostPort = hostPort.substring(0, slash)

            val host: String
            val port: Int
            // A bracketed IPv6 address such as "[::1]:443" gives host "::1" and port 443. Without
            // ":port" after the bracket, portStr is empty and parsing fails.
            if (hostPort.startsWith("[")) {
                val close = hostPort.indexOf(']')
                if (close == -1) return null
                host = hostPort.substring(1, close)
                val rest = hostPort.substring(close + 1)
                val portStr = if (rest.startsWith(":")) rest.substring(1) else ""
                port = portStr.toIntOrNull() ?: return null
            } else {
                // lastIndexOf makes the last colon separate the port, so "h:8443" gives host "h"
                // and port 8443.
                val colon = hostPort.lastIndexOf(':')
                if (colon == -1) return null
                host = hostPort.substring(0, colon)
                port = hostPort.substring(colon + 1).toIntOrNull() ?: return null
            }

            // The port must be greater than zero. The uuid and remark are percent-decoded, but the
            // host is not.
            if (uuid.isEmpty() || host.isEmpty() || port <= 0) return null
            return VlessKey(uuid = decode(uuid), host = host, port = port,
                remark = decode(rawRemark), params = parseQuery(rawQuery))
        }

        /**
         * The map keeps keys in insertion order. A repeated key keeps its first position but takes
         * the last value.
         */
        private fun parseQuery(query: String): Map<String, String> {
            val result = LinkedHashMap<String, String>()
            for (pair in query.split("&")) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                val key = if (eq != -1) pair.substring(0, eq) else pair
                val value = if (eq != -1) pair.substring(eq + 1) else ""
                // A pair without '=' gets an empty value, which param later treats as absent. Keys
                // are not decoded.
                if (key.isNotEmpty()) result[key] = decode(value)
            }
            return result
        }

        /**
         * URLDecoder turns '+' into a space. Malformed percent sequences throw, and the catch then
         * returns the input unchanged.
         */
        private fun decode(value: String): String = try {
            URLDecoder.decode(value, "UTF-8")
        } catch (e: Throwable) {
            value
        }
    }
}
