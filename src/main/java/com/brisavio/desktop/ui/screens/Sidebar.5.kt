package com.brisavio.desktop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brisavio.desktop.core.VpnServer
import com.brisavio.desktop.ui.MainViewModel
import com.brisavio.desktop.ui.components.ContextMenuArea
import com.brisavio.desktop.ui.components.ContextMenuItem
import com.brisavio.desktop.ui.theme.font

@Composable
private fun Direction(icon: ImageVector, value: String, tint: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description because the text beside it carries the value.
        Icon(icon, null, Modifier.size(10.dp), tint = tint)
        // Tabular figures give every digit the same width, so a changing value does not shift the
        // row.
        Text(value, color = tint, style = font(10, FontWeight.SemiBold).copy(fontFeatureSettings = "tnum"))
    }
}

@Composable
private fun ServerRow(server: VpnServer, vm: MainViewModel, onShowKey: (VpnServer) -> Unit, onRename: (VpnServer) -> Unit) {
    // Menu items are rebuilt only when the server or one of the callbacks changes.
    ContextMenuArea(remember(onRename, server, onShowKey, vm) {
        {
            buildList {
                // Only manually added servers can be renamed.
                if (server.manual) add(ContextMenuItem("Переименовать…", action = { onRename(server) }))
                // The key-copy entry appears only for VLESS servers.
                if (server.kind == com.brisavio.desktop.core.ServerKind.VLESS) {
                    add(ContextMenuItem("Скопировать ключ", action = { onShowKey(server) }))
                }
                // Delete is offered for every server and always comes last.
                add(ContextMenuItem("Удалить сервер", destructive = true, action = { vm.deleteServer(server) }))
            }
        }
    }) {
    }
}
