/*
 * After a delay, retries the connection if it is still wanted and down, giving up after five
 * counted attempts.
 */
package com.brisavio.desktop.ui

import kotlinx.coroutines.delay

internal suspend fun scheduleReconnect(delayMs: Long, viewModel: MainViewModel) {
    delay(delayMs)
    viewModel.reconnectJob = null
    if (viewModel.intendedConnected && !viewModel.isConnected) {
        // Counts 0 to 4 retry; at 5 the intent is cleared, so the check above fails on later
        // calls.
        if (viewModel.reconnectAttempts >= 5) {
            viewModel.intendedConnected = false
            viewModel.showMessage("Couldn't reconnect", MessageTone.ERROR)
            return
        }
        viewModel.reconnectAttempts += 1
        viewModel.showMessage("Reconnecting…")
        viewModel.reconnect()
    }
}
