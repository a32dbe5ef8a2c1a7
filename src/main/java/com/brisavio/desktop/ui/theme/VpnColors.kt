/*
 * Holds the app's fixed colour palette and one observable theme choice. Only accent depends on
 * that choice, and it reads the theme through a getter, so composables that read accent recompose
 * when the theme changes.
 */
package com.brisavio.desktop.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

object VpnColors {

    /**
     * Compose snapshot state, so assigning a new AppTheme recomposes readers of theme or accent.
     */
    var theme by mutableStateOf(AppTheme.Green)

    // Неизменяемые цвета
    val background = Color(0xFF0A0B0A)
    val surface    = Color(0xFF15171A)
    val textPrimary   = Color.White
    val textSecondary = Color(0xFF8A8F98)
    val border        = Color(0xFF2A2D31)
    /**
     * Disabled buttons reuse the border colour.
     */
    val buttonDisable = border
    /**
     * Same value as the Green theme accent, but stays fixed whichever theme is active.
     */
    val green         = Color(0xFFA6FF00)

    val accent: Color get() = theme.accent

    val upload  = Color(0xFF3B9EFF)
    val traffic = Color(0xFF9B6BFF)
    val danger = Color(0xFFFF5C5C)

    val connected     = Color(0xFF32D74B)
    val connecting    = Color(0xFFFFCC00)
    val disconnected  = Color(0xFF5E5D5D)

    val buttonInnerStart = Color(0xFF1B1B1B)
    val buttonInnerEnd = Color(0xFF0D0D0D)

    val sidebarColumn = Color(0xFF08090A)
    val sidebarPanel  = Color(0xFF131415)
}
