package com.brisavio.desktop.vpn

import kotlinx.coroutines.flow.StateFlow

/** Starts/stops the tunnel and reports state, session start and live byte counters. */
interface Tunnel {
    /**
     * StateFlow keeps only the latest value, so a slow collector may never see a brief CONNECTING.
     */
    val state: StateFlow<TunnelState>

    /** Epoch millis when the current session became CONNECTED; null when disconnected. */
    val connectedAt: Long?

    /** Port of the tunnel's local HTTP proxy, or null when there is none. */
    val localHttpProxyPort: Int? get() = null

    /** Brings the tunnel up from [config], using [dns] as the DNS server. */
    @Throws(TunnelError.Failed::class)
    suspend fun start(config: String, dns: String)
    /**
     * Not suspending; it returns to DISCONNECTED right away.
     */
    fun stop()

    /** (downBytes, upBytes), or null when no sample is available. */
    suspend fun stats(): Pair<Long, Long>?
}
