package com.brisavio.desktop.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

object VpnColors {

    /**
     * Compose state, so composables reading Accent recompose when the theme changes.
     */
    var theme by mutableStateOf(AppTheme.Green)

    // Неизменяемые цвета
    val Background = Color(0xFF0A0B0A)
    val Surface    = Color(0xFF15171A)
    val TextPrimary   = Color.White
    val TextSecondary = Color(0xFF8A8F98)
    val Border        = Color(0xFF2A2D31)
    val ButtonDisable = Border
    /**
     * Same value as the Green theme accent, but fixed whatever theme is chosen.
     */
    val Green         = Color(0xFFA6FF00)

    /**
     * Read from theme on every access, unlike the fixed colours here.
     */
    val Accent: Color get() = theme.accent

    val Upload  = Color(0xFF3B9EFF)
    val Traffic = Color(0xFF9B6BFF)
    val Danger = Color(0xFFFF5C5C)

    val Connected     = Color(0xFF32D74B)
    val Connecting    = Color(0xFFFFCC00)
    val Disconnected  = Color(0xFF5E5D5D)

    val ButtonInnerStart = Color(0xFF1B1B1B)
    val ButtonInnerEnd = Color(0xFF0D0D0D)

    val SidebarColumn = Color(0xFF08090A)
    val SidebarPanel  = Color(0xFF131415)
}
