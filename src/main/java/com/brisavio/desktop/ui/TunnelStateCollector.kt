package com.brisavio.desktop.ui

import com.brisavio.desktop.vpn.TunnelState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Only a DISCONNECTED tunnel while the UI shows CONNECTED triggers a change; CONNECTING is left
 * alone.
 */
class TunnelStateCollector(private val viewModel: MainViewModel) : FlowCollector<TunnelState> {
    override suspend fun emit(value: TunnelState) {
        // The tunnel went down while the UI still says connected; bring the UI state in line.
        if (value == TunnelState.DISCONNECTED && viewModel.connectionState == ConnectionState.CONNECTED) {
            viewModel.applyConnectionState(ConnectionState.DISCONNECTED)
        }
    }
}
