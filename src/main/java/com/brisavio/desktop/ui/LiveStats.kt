/*
 * Holds live traffic figures as Compose state, so anything reading a field recomposes when it
 * changes.
 */
package com.brisavio.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class LiveStats {
    var downSpeed by mutableStateOf("0 B/s")
    var upSpeed by mutableStateOf("0 B/s")
    var traffic by mutableStateOf("0 B")
    var duration by mutableStateOf("00:00:00")
    var downHistory by mutableStateOf<List<Double>>(emptyList())
    var upHistory by mutableStateOf<List<Double>>(emptyList())
    var trafficHistory by mutableStateOf<List<Double>>(emptyList())

    /**
     * Restores every field to the same defaults it was declared with, so the two places must
     * change together.
     */
    fun reset() {
        downSpeed = "0 B/s"; upSpeed = "0 B/s"; traffic = "0 B"; duration = "00:00:00"
        downHistory = emptyList(); upHistory = emptyList(); trafficHistory = emptyList()
    }
}
