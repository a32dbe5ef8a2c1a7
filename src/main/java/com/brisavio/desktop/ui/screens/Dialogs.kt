/*
 * Modal dialogs for a desktop Compose screen, all built on one private frame that dims the window
 * with a scrim, centres a rounded surface card over it and sends scrim clicks to the caller's
 * dismiss callback. Each public dialog puts a title, optional body text and a right-aligned row of
 * small text buttons inside that card, using a shared private button helper. Only the rename
 * dialog holds state of its own, the text being edited. Results go out through callbacks, and
 * closing the dialog is left to the caller, except that Copy also calls dismiss itself.
 */
package com.brisavio.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brisavio.desktop.core.tr
import com.brisavio.desktop.ui.components.FieldBox
import com.brisavio.desktop.ui.components.plainClickable
import com.brisavio.desktop.ui.theme.VpnColors
import com.brisavio.desktop.ui.theme.font

@Composable
private fun DialogFrame(onDismiss: () -> Unit, maxWidth: Dp? = null, content: @Composable () -> Unit) {
    // Clicking the scrim dismisses the dialog.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).plainClickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // Padding comes before widthIn, so the 28dp margin is kept on narrow windows and maxWidth
        // caps only the card. For example, 400.dp allows up to 456dp including the margin. With
        // null, the card is sized by its content within the margin.
        val sized = if (maxWidth != null) Modifier.padding(28.dp).widthIn(max = maxWidth)
                    else Modifier.padding(28.dp)
        // Background and the click handler follow the padding in the chain, so they cover only the
        // card. A click in the 28dp margin still reaches the scrim and dismisses.
        Box(
            sized
                .background(VpnColors.surface, RoundedCornerShape(20.dp))
                // Consume clicks inside so they don't bubble to the scrim and dismiss it.
                .plainClickable { },
        ) { content() }
    }
}

@Composable
private fun DialogButton(text: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
    // The disabled look is not derived from enabled here, so callers pick a grey colour
    // themselves. The clickable sits before the inner padding, so the whole padded pill takes
    // clicks.
    Text(
        text,
        color = color,
        style = font(13),
        modifier = Modifier
            .background(Color.White.copy(alpha = 0.10f), RoundedCornerShape(6.dp))
            .plainClickable(enabled = enabled) { onClick() }
            .padding(horizontal = 10.dp, vertical = 3.dp),
    )
}

/** Rename dialog with a single text field. */
@Composable
fun RenameDialog(initialName: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // remember has no key, so initialName only seeds the first composition, and later changes to
    // it while the dialog is open are ignored.
    var name by remember { mutableStateOf(initialName) }
    val focus = remember { FocusRequester() }
    // Unit as the key makes this run once when the dialog enters composition, so the field has
    // focus and typing starts at once.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Whitespace-only text counts as blank. For example, "  " disables both Save and Enter, but a
    // non-blank name is passed on untrimmed.
    val blank = name.isBlank()
    DialogFrame(onDismiss, maxWidth = 400.dp) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(tr("Rename"), color = VpnColors.textPrimary, style = font(18, FontWeight.Bold))
            // The blank check repeats the Save button's rule, so pressing Enter cannot confirm an
            // empty name either.
            FieldBox(name, { name = it }, "", background = VpnColors.background, focusRequester = focus,
                onSubmit = { if (!blank) onConfirm(name) })
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                DialogButton(tr("Cancel"), VpnColors.textSecondary, onClick = onDismiss)
                Spacer(Modifier.width(8.dp))
                DialogButton(
                    tr("Save"),
                    if (blank) VpnColors.textSecondary else VpnColors.accent,
                    enabled = !blank,
                    onClick = { onConfirm(name) },
                )
            }
        }
    }
}

/** Shows a server's config as selectable text with a copy button. */
@Composable
fun ShowKeyDialog(serverName: String, config: String, onCopy: () -> Unit, onDismiss: () -> Unit) {
    // No maxWidth is given, so the card is as wide as the config text needs, up to the window less
    // the 28dp margin.
    DialogFrame(onDismiss) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // An empty server name falls back to a translated generic title.
            Text(
                serverName.ifEmpty { tr("Server key") },
                color = VpnColors.textPrimary, style = font(18, FontWeight.Bold),
            )
            // The box grows with the text up to 220dp and scrolls beyond that. Scroll comes before
            // padding, so the 12dp inset scrolls along with the text.
            Box(
                Modifier.fillMaxWidth().heightIn(max = 220.dp)
                    .background(VpnColors.background, RoundedCornerShape(12.dp))
                    .verticalScroll(rememberScrollState()).padding(12.dp),
            ) {
                // Making the text selectable lets the user copy part of the config by hand,
                // besides the Copy button.
                SelectionContainer {
                    Text(
                        config,
                        color = VpnColors.textSecondary,
                        style = TextStyle(fontSize = 13.sp, fontFamily = FontFamily.Monospace),
                    )
                }
            }
            // Buttons pinned bottom-right, not stretched across the full dialog width.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                DialogButton(tr("Close"), VpnColors.textSecondary, onClick = onDismiss)
                Spacer(Modifier.width(8.dp))
                // onCopy runs first and then onDismiss, so the dialog closes right after copying.
                // Clipboard handling belongs to the caller.
                DialogButton(tr("Copy"), VpnColors.accent, onClick = { onCopy(); onDismiss() })
            }
        }
    }
}

/** Confirms erasing all servers and settings. */
@Composable
fun WipeConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    DialogFrame(onDismiss) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                tr("Erase all servers and settings?"),
                color = VpnColors.textPrimary, style = font(16, FontWeight.SemiBold),
            )
            // Buttons pinned bottom-right, not stretched across the full dialog width.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                DialogButton(tr("Cancel"), VpnColors.textSecondary, onClick = onDismiss)
                Spacer(Modifier.width(8.dp))
                // Erase calls only onConfirm, so the caller must close the dialog after wiping.
                DialogButton(tr("Erase"), VpnColors.danger, onClick = onConfirm)
            }
        }
    }
}

/**
 * Confirm deleting a subscription. Warns that its servers go with it, and that the VPN
 * disconnects when it runs through one of them.
 */
@Composable
fun DeleteSubscriptionDialog(name: String, tunnelOnIt: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    DialogFrame(onDismiss, maxWidth = 400.dp) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The subscription name is handed to tr along with the format string rather than
            // concatenated.
            Text(
                tr("Delete subscription %@?", name),
                color = VpnColors.textPrimary, style = font(16, FontWeight.SemiBold),
            )
            Text(
                tr("Its servers will be removed too. To get them back, you'll need the link again."),
                color = VpnColors.textSecondary, style = font(13),
            )
            // This red warning is added only when the caller reports the tunnel is on one of the
            // subscription's servers.
            if (tunnelOnIt) {
                Text(
                    tr("The VPN is connected through one of them and will be disconnected."),
                    color = VpnColors.danger, style = font(13),
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                DialogButton(tr("Cancel"), VpnColors.textSecondary, onClick = onDismiss)
                Spacer(Modifier.width(8.dp))
                // As with Erase, Delete does not dismiss, so the caller hides the dialog.
                DialogButton(tr("Delete"), VpnColors.danger, onClick = onConfirm)
            }
        }
    }
}

/** Language picker: a compact list with the current choice checked. */
@Composable
fun LanguagePickerDialog(current: String, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    // The empty tag stands for following the system setting. Only that label goes through tr, so
    // every other language name is shown in its own language.
    val options = listOf(
        "" to tr("System"),
        "en" to "English",
        "ru" to "Русский",
        "de" to "Deutsch",
        "fr" to "Français",
        "es" to "Español",
        "it" to "Italiano",
        "pl" to "Polski",
    )
    DialogFrame(onDismiss, maxWidth = 360.dp) {
        Column(Modifier.padding(vertical = 6.dp)) {
            Text(
                tr("Language"),
                color = VpnColors.textSecondary, style = font(12, FontWeight.SemiBold),
                modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 6.dp),
            )
            for ((tag, name) in options) {
                // Exact string equality decides the check mark. If current matches no tag, no row
                // is marked.
                val selected = tag == current
                // Tapping a row, including the one already checked, only calls onSelect, so the
                // caller decides whether to close the dialog.
                Row(
                    Modifier.fillMaxWidth()
                        .plainClickable { onSelect(tag) }
                        .padding(horizontal = 20.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 makes the name fill the row, pushing the check icon to the right
                    // edge.
                    Text(
                        name,
                        color = if (selected) VpnColors.accent else VpnColors.textPrimary,
                        style = font(16, if (selected) FontWeight.Bold else FontWeight.Normal),
                        modifier = Modifier.weight(1f),
                    )
                    if (selected) Icon(Icons.Filled.Check, null, Modifier.size(18.dp), tint = VpnColors.accent)
                }
            }
        }
    }
}
