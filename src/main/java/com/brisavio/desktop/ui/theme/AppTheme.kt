/*
 * Defines three selectable themes, each pairing an accent colour with two background names, one
 * for the disabled state and one for the enabled state.
 */
package com.brisavio.desktop.ui.theme

import androidx.compose.ui.graphics.Color

enum class AppTheme(val accent: Color, val backgroundDisable: String, val backgroundEnable: String) {
    Green(Color(0xFFA6FF00), "green_disable", "green_enable"),
    Pink(Color(0xFFFF5CA8), "pink_disable", "pink_enable"),
    Blue(Color(0xFF2979FF), "blue_disable", "blue_enable");
}
