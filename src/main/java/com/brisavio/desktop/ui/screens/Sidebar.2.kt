package com.brisavio.desktop.ui.screens

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.brisavio.desktop.core.Strings
import com.brisavio.desktop.core.Subscription
import com.brisavio.desktop.core.formatBytes
import com.brisavio.desktop.core.tr
import com.brisavio.desktop.ui.components.DropdownMenuArea
import com.brisavio.desktop.ui.components.GlyphButton
import com.brisavio.desktop.ui.components.plainClickable
import com.brisavio.desktop.ui.theme.VpnColors
import com.brisavio.desktop.ui.theme.font

import java.text.DateFormat
import java.util.Date
import java.util.Locale

// Header row of one subscription in the sidebar: its toggle, its name and stats,
// its refresh or progress control, and its overflow menu.
@Composable
private fun SubscriptionHeader(
    subscription: Subscription,
    serverCount: Int,
    expanded: Boolean,
    refreshing: Boolean,
    failed: Boolean,
    menuOpen: Boolean,
    onMenuOpen: (Boolean) -> Unit,
    onToggle: () -> Unit,
    onRefresh: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // The current time is read only during composition, so the label turns to expired only when
    // the header recomposes.
    val expired = subscription.isExpired(System.currentTimeMillis())
    // Expired takes precedence over the date. An expireAt of zero or less gives no expiry line at
    // all.
    val expiryText = when {
        expired -> tr("Subscription expired")
        // expireAt is in seconds
        subscription.expireAt > 0 -> tr(
            "until %@",
            DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.forLanguageTag(Strings.effectiveLanguage))
                .format(Date(subscription.expireAt * 1000L)),
        )
        else -> null
    }
    // Right-click opens the overflow menu.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(VpnColors.surface, RoundedCornerShape(16.dp))
            .plainClickable { onToggle() }
            .onPointerEvent(PointerEventType.Press) {
                // Only the secondary button opens the menu here. The press is consumed so that
                // handlers which skip consumed changes don't also treat it as a tap and toggle the
                // list.
                if (it.button == PointerButton.Secondary) { onMenuOpen(true); it.changes.forEach { change -> change.consume() } }
            }
            .padding(start = 8.dp, top = 6.dp, end = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Icon(
                if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = tr("Show or hide servers"),
                tint = VpnColors.textSecondary,
                modifier = Modifier.padding(top = 2.dp).size(20.dp),
            )
            Spacer(Modifier.width(4.dp))
            // weight(1f) gives the text column the width that is left over, so the refresh and
            // menu controls stay pinned to the right. Long names are cut with an ellipsis.
            Column(Modifier.weight(1f).padding(top = 2.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(subscription.displayName, color = VpnColors.textPrimary, style = font(14, FontWeight.SemiBold),
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(tr("Servers: %lld", serverCount), color = VpnColors.textSecondary, style = font(11),
                    maxLines = 1)
                // Used traffic, with the cap when the subscription declares one.
                Text(
                    text = formatBytes(subscription.usedBytes) +
                        if (subscription.totalBytes > 0) " / " + formatBytes(subscription.totalBytes) else "",
                    color = VpnColors.textSecondary,
                    style = font(11),
                    maxLines = 1,
                )
                expiryText?.let {
                    Text(it, color = if (expired) VpnColors.danger else VpnColors.textSecondary,
                        style = font(11), overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            // While a refresh runs, the spinner replaces the button, so no second refresh can be
            // started from this header.
            if (refreshing) {
                // The fixed 28dp box gives the spinner a stable slot.
                Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = VpnColors.accent, strokeWidth = 2.dp)
                }
            } else {
                GlyphButton(Icons.Filled.Refresh, VpnColors.accent, 18.dp, tr("Update subscription"), onRefresh)
            }
            // This Box anchors the dropdown to the overflow button.
            Box {
                // This button opens the same menu as a right-click on the header.
                GlyphButton(Icons.Filled.MoreVert, VpnColors.textSecondary, 18.dp) { onMenuOpen(true) }
                DropdownMenuArea(
                    menuOpen,
                    { onMenuOpen(false) },
                    {
                        // The items are built inside the lambda, so their labels are translated
                        // each time the menu is built.
                        listOf(
                            ContextMenuItem(tr("Rename"), onRename),
                            ContextMenuItem(tr("Delete"), onDelete),
                        )
                    },
                )
            }
        }
        // Shown when the last refresh failed and the cached list is displayed.
        if (failed) {
            // A start inset of 24dp lines this text up with the name column: the 20dp icon plus
            // the 4dp spacer.
            Text(
                tr("Couldn't update. Showing the last saved list."),
                modifier = Modifier.padding(start = 24.dp, end = 4.dp),
                color = VpnColors.danger, style = font(11),
            )
        }
    }
}
