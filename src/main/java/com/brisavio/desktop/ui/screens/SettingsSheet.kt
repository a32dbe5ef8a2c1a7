package com.brisavio.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.brisavio.desktop.core.Autostart
import com.brisavio.desktop.core.DNS_PRESETS
import com.brisavio.desktop.core.tr
import com.brisavio.desktop.ui.MainViewModel
import com.brisavio.desktop.ui.components.AppSwitch
import com.brisavio.desktop.ui.components.TextAction
import com.brisavio.desktop.ui.components.plainClickable
import com.brisavio.desktop.ui.theme.AppTheme
import com.brisavio.desktop.ui.theme.VpnColors
import com.brisavio.desktop.ui.theme.font

/** The settings list, scrolling within [maxHeight]; each row writes through the view model. */
@Composable
fun SettingsSheet(vm: MainViewModel, maxHeight: Dp, onClose: () -> Unit, onOpenLogs: () -> Unit) {
    var pickingLanguage by remember { mutableStateOf(false) }
    var confirmingWipe by remember { mutableStateOf(false) }
    Column(
        Modifier.heightIn(max = maxHeight).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Settings"), Modifier.weight(1f), color = VpnColors.textPrimary, style = font(18, FontWeight.Bold))
            TextAction(tr("Done"), VpnColors.accent, onClick = onClose)
        }
        Label(tr("Theme"))
        Segmented(AppTheme.entries.map { Seg(tr(it.name), vm.theme == it) { vm.setTheme(it) } })
        SwitchRow(tr("Show graphs"), vm.showGraphs, remember(vm) { ShowGraphsToggle(vm) })
        SwitchRow(tr("Blur"), vm.blurEnabled, remember(vm) { BlurToggle(vm) })
        SwitchRow(tr("Sound"), vm.soundEnabled, remember(vm) { SoundToggle(vm) })
        SwitchRow(tr("Floating connect button"), vm.floatingButton, remember(vm) { FloatingButtonToggle(vm) })
        Label(tr("DNS"))
        Segmented(listOf(Seg(tr("Auto"), vm.dns.isEmpty()) { vm.setDns("") }) +
            DNS_PRESETS.map { Seg(it.label, vm.dns == it.value) { vm.setDns(it.value) } })
        ActionRow(tr("Language"), languageName(vm.language), VpnColors.textPrimary) { pickingLanguage = true }
        if (Autostart.isSupported) {
            SwitchRow(tr("Launch at startup"), vm.launchAtStartup, remember(vm) { LaunchAtStartupToggle(vm) })
        }
        SwitchRow(tr("Start minimized"), vm.startMinimized, remember(vm) { StartMinimizedToggle(vm) })
        ActionRow(tr("Connection log"), "", VpnColors.textPrimary, onOpenLogs)
        ActionRow(tr("Erase all servers and settings"), "", VpnColors.danger) { confirmingWipe = true }
        Text(tr("Version %@", AppInfo.version), color = VpnColors.textSecondary, style = font(11))
    }
    // The dialogs sit in popups so their scrim covers the whole window, not only the sheet.
    if (pickingLanguage) {
        Popup(onDismissRequest = { pickingLanguage = false }, properties = PopupProperties(focusable = true)) {
            LanguagePickerDialog(vm.language, { vm.setLanguage(it); pickingLanguage = false }, { pickingLanguage = false })
        }
    }
    if (confirmingWipe) {
        Popup(onDismissRequest = { confirmingWipe = false }, properties = PopupProperties(focusable = true)) {
            WipeConfirmDialog({ vm.wipeAll(); confirmingWipe = false; onClose() }, { confirmingWipe = false })
        }
    }
}

private fun languageName(tag: String) = when (tag) {
    "en" -> "English"
    "ru" -> "Русский"
    "de" -> "Deutsch"
    "fr" -> "Français"
    "es" -> "Español"
    "it" -> "Italiano"
    "pl" -> "Polski"
    else -> tr("System")
}

@Composable
private fun Label(text: String) {
    Text(text, color = VpnColors.textSecondary, style = font(12, FontWeight.SemiBold))
}

@Composable
private fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = VpnColors.textPrimary, style = font(14))
        AppSwitch(checked, onChange)
    }
}

@Composable
private fun ActionRow(text: String, value: String, color: Color, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().plainClickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = color, style = font(14))
        Text(value, color = VpnColors.textSecondary, style = font(14))
    }
}

/** A segmented control: one equal-width cell per [Seg], the selected one filled with the accent. */
@Composable
private fun Segmented(segs: List<Seg>) {
    val shape = RoundedCornerShape(10.dp)
    Row(Modifier.fillMaxWidth().background(VpnColors.background, shape).padding(3.dp)) {
        for (seg in segs) {
            Box(
                Modifier.weight(1f)
                    .background(if (seg.selected) VpnColors.accent else Color.Transparent, shape)
                    .plainClickable(onClick = seg.onTap)
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(seg.label, color = if (seg.selected) Color.Black else VpnColors.textPrimary,
                    style = font(12, FontWeight.SemiBold), textAlign = TextAlign.Center, maxLines = 1)
            }
        }
    }
}
