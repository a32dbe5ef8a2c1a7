package com.brisavio.desktop.core

import com.brisavio.desktop.vpn.TunnelError
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the xray-core JSON config for one VLESS key: local SOCKS and HTTP inbounds (or SOCKS and
 * TUN in TUN mode), the VLESS outbound from [VlessKey.outboundObject], direct and block outbounds,
 * DNS, and outbound traffic stats served by the metrics listener at `/debug/vars`.
 */
object XrayConfigBuilder {
    /** Outbound tags whose traffic does not go through the server; the stats skip them. */
    val NON_PROXY_TAGS = setOf("direct", "block")

    /** The SOCKS inbound the tunnel's probe connects through. */
    internal const val SOCKS_PORT = 10808
    private const val HTTP_PORT = 10809
    private const val DEFAULT_DNS = "1.1.1.1"

    /** [host] is the server address from the key; [httpProxyPort] is null when there is no HTTP inbound. */
    class Built(val host: String, val httpProxyPort: Int?, val json: String)

    fun isParseable(config: String): Boolean = VlessKey.parse(config) != null

    /** Throws [TunnelError.InvalidKey] when [config] is not a VLESS key. */
    fun build(config: String, dns: String, useTun: Boolean, metricsPort: Int, serverIp: String? = null): Built {
        val key = VlessKey.parse(config) ?: throw TunnelError.InvalidKey()
        val sniffing = JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls"))
        val inbounds = JSONArray().put(
            JSONObject().put("tag", "socks-in").put("listen", "127.0.0.1").put("port", SOCKS_PORT)
                .put("protocol", "socks").put("settings", JSONObject().put("udp", true)).put("sniffing", sniffing),
        )
        if (useTun) {
            inbounds.put(
                JSONObject().put("tag", "tun-in").put("protocol", "tun")
                    .put("settings", JSONObject().put("name", "pump0").put("MTU", 1500)).put("sniffing", sniffing),
            )
        } else {
            inbounds.put(
                JSONObject().put("tag", "http-in").put("listen", "127.0.0.1").put("port", HTTP_PORT)
                    .put("protocol", "http").put("sniffing", sniffing),
            )
        }
        val outbounds = JSONArray()
            .put(key.outboundObject())
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
            .put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
        val rules = JSONArray()
        // The server itself is reached directly, so the tunnel's own traffic never loops into it.
        serverIp?.let { rules.put(JSONObject().put("type", "field").put("ip", JSONArray().put(it)).put("outboundTag", "direct")) }
        rules.put(JSONObject().put("type", "field").put("ip", JSONArray().put("geoip:private")).put("outboundTag", "direct"))
        val root = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("dns", JSONObject().put("servers", JSONArray().put(dns.ifBlank { DEFAULT_DNS })))
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules))
            .put("stats", JSONObject())
            .put("policy", JSONObject().put("system", JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true)))
            .put("metrics", JSONObject().put("tag", "metrics").put("listen", "127.0.0.1:$metricsPort"))
        return Built(key.host, if (useTun) null else HTTP_PORT, root.toString(2))
    }
}
