package com.brisavio.desktop.vpn

import com.brisavio.desktop.core.XrayConfigBuilder
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * UI/logic-only tunnel: no process is spawned and nothing touches the network. Reproduces the
 * observable state machine (DISCONNECTED -> CONNECTING -> CONNECTED after a short delay) and
 * produces synthetic byte counters, so the UI can be driven without a live VPN.
 * A config is accepted when [XrayConfigBuilder.isParseable] accepts it.
 */
class SimulatedTunnel : Tunnel {
    private val _state = MutableStateFlow(TunnelState.DISCONNECTED)
    override val state: StateFlow<TunnelState> = _state
    override var connectedAt: Long? = null
        private set

    private var down = 0L
    private var up = 0L

    override suspend fun start(config: String, dns: String) {
        // Throws before any state change, so a bad config leaves the current state untouched.
        if (!XrayConfigBuilder.isParseable(config)) throw TunnelError.InvalidKey()
        _state.value = TunnelState.CONNECTING
        try {
            delay(CONNECT_DELAY_MS)   // lets the CONNECTING intermediate state show, then connect
        } catch (cancelled: CancellationException) {
            // Cancelled while connecting: return to DISCONNECTED and rethrow so the job cancels cleanly.
            _state.value = TunnelState.DISCONNECTED
            throw cancelled
        }
        // A stop() during the delay already moved the state away from CONNECTING; don't connect then.
        if (_state.value != TunnelState.CONNECTING) return
        // Counters restart at zero for each session.
        down = 0; up = 0
        connectedAt = System.currentTimeMillis()
        _state.value = TunnelState.CONNECTED
    }

    override fun stop() {
        // This does not cancel a pending start(); that start sees the state is no longer
        // CONNECTING and returns without connecting.
        connectedAt = null
        _state.value = TunnelState.DISCONNECTED
    }

    override suspend fun stats(): Pair<Long, Long>? {
        if (_state.value != TunnelState.CONNECTED) return null
        // Each call adds one sample of 0.6 to 1.4 times the base, e.g. 210,000 to 490,000 bytes
        // down. The growth rate follows how often the caller polls.
        down += (DOWN_BPS * Random.nextDouble(0.6, 1.4)).toLong()
        up += (UP_BPS * Random.nextDouble(0.6, 1.4)).toLong()
        return down to up
    }

    // No real proxy, so there is no local HTTP proxy port.
    override val localHttpProxyPort: Int? get() = null

    private companion object {
        /**
         * 1.2 seconds spent in CONNECTING.
         */
        const val CONNECT_DELAY_MS = 1_200L
        const val DOWN_BPS = 350_000
        const val UP_BPS = 80_000
    }
}
