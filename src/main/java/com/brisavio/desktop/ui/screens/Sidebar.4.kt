package com.brisavio.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavio.desktop.core.ServerLocation
import com.brisavio.desktop.core.VpnServer
import com.brisavio.desktop.core.formatBytes
import com.brisavio.desktop.core.tr
import com.brisavio.desktop.ui.components.FlagImage
import com.brisavio.desktop.ui.theme.VpnColors
import com.brisavio.desktop.ui.theme.DnsIcon
import com.brisavio.desktop.ui.theme.font

// Draws one server entry with its name, address, location and traffic figures.
@Composable
fun ServerCard(server: VpnServer, selected: Boolean, location: ServerLocation?, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(16.dp)
    // Background comes before padding, so the tint fills the 8dp inset and the rounded corners
    // enclose the content; reversing them would tint only the inner area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                if (selected) VpnColors.accent.copy(alpha = 0.12f) else VpnColors.surface,
                shape = shape
            )
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // An 18dp icon centred in a 24dp box leaves 3dp on each side.
        Box(Modifier
            .size(24.dp)
            .background(VpnColors.accent.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            DnsIcon(tint = VpnColors.accent, modifier = Modifier.size(18.dp))
        }
        // Weight lets the text column take all width left after the 24dp badge, and single-line
        // texts stay within it instead of pushing the row wider.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(server.name, color = VpnColors.textPrimary, maxLines = 1, style = font(14, FontWeight.SemiBold))
            // An empty address drops the line entirely, so the card grows no blank row.
            if (server.address.isNotEmpty()) {
                Text(server.address, color = VpnColors.textSecondary, maxLines = 1, style = font(11))
            }
            // Without a known location the flag and country row is skipped, not shown empty.
            if (location != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    FlagImage(location.countryCode)
                    Text(location.country, color = VpnColors.textSecondary, maxLines = 1, style = font(11))
                }
            }
            Row(
                modifier = Modifier.padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The total comes from its own field; it is not computed here from down plus up.
                Text(formatBytes(server.totalBytes), color = VpnColors.accent, style = font(10, FontWeight.Bold))
                Text(tr("Traffic (total)"), color = VpnColors.textSecondary, style = font(9, letterSpacing = 1.sp))
            }
            // Download is listed first, then upload.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Direction(
                    Icons.Filled.ArrowDownward,
                    formatBytes(server.downBytes),
                    VpnColors.green
                )
                Direction(
                    Icons.Filled.ArrowUpward,
                    formatBytes(server.upBytes),
                    VpnColors.upload
                )
            }
        }
    }
}
