/*
 * Supplies ready-made composable lambdas for toolbar buttons: an add icon and two sidebar icons.
 * Each is tinted white at 85% alpha, so they match on the dark toolbar.
 */
package com.brisavio.desktop.ui.window

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brisavio.desktop.ui.theme.SidebarIcon

internal object ToolbarIcons {
    @JvmField val add: @Composable () -> Unit = @Composable {
        // A null content description gives the icon no accessibility label of its own.
        Icon(
            Icons.Filled.Add, null,
            Modifier.size(22.dp),
            tint = Color.White.copy(alpha = 0.85f)
        )
    }

    /**
     * Drawn at 20 dp, slightly smaller than the 22 dp add icon.
     */
    @JvmField
    val hideSidebar: @Composable () -> Unit = @Composable {
        SidebarIcon(
            tint = Color.White.copy(alpha = 0.85f),
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * Same content as [hideSidebar], kept as its own field.
     */
    @JvmField
    val showSidebar: @Composable () -> Unit = @Composable {
        SidebarIcon(
            tint = Color.White.copy(alpha = 0.85f),
            modifier = Modifier.size(20.dp)
        )
    }
}
