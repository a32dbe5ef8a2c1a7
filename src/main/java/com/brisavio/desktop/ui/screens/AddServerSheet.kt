package com.brisavio.desktop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brisavio.desktop.core.tr
import com.brisavio.desktop.ui.MainViewModel
import com.brisavio.desktop.ui.components.FieldBox
import com.brisavio.desktop.ui.components.FilledButton
import com.brisavio.desktop.ui.components.TextAction
import com.brisavio.desktop.ui.theme.VpnColors
import com.brisavio.desktop.ui.theme.font

/** Add a server from a vless:// key, or a subscription from an https:// link, with an optional name. */
@Composable
fun AddServerSheet(vm: MainViewModel, onClose: () -> Unit) {
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Leaving the sheet cancels an add that is still downloading.
    DisposableEffect(vm) { AddServerDisposable(vm) }
    val submit = { vm.submitAdd(onClose) }
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tr("Add server"), color = VpnColors.textPrimary, style = font(18, FontWeight.Bold))
        FieldBox(
            vm.newConfig,
            { vm.newConfig = it; vm.addError = null },
            tr("vless:// key or https:// subscription link"),
            isError = vm.addError != null,
            background = VpnColors.background,
            focusRequester = focus,
            textStyle = font(13),
            onSubmit = submit,
        )
        vm.addError?.let { Text(tr(it), color = VpnColors.danger, style = font(12)) }
        FieldBox(vm.newName, { vm.newName = it }, tr("Name (optional)"), background = VpnColors.background,
            textStyle = font(13), onSubmit = submit)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            TextAction(tr("Cancel"), VpnColors.textSecondary, onClick = onClose)
            Spacer(Modifier.width(12.dp))
            FilledButton(
                tr("Add"), VpnColors.accent, Color.Black,
                enabled = vm.newConfig.isNotBlank() && !vm.addBusy,
                busy = vm.addBusy,
                onClick = submit,
            )
        }
    }
}
