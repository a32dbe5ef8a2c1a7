package com.brisavio.desktop.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brisavio.desktop.core.Platform
import com.brisavio.desktop.core.ServerLocation
import com.brisavio.desktop.core.Subscription
import com.brisavio.desktop.core.VpnServer
import com.brisavio.desktop.core.tr
import com.brisavio.desktop.ui.MainViewModel
import com.brisavio.desktop.ui.components.MenuEntry
import com.brisavio.desktop.ui.components.plainClickable

private data class AnimatedServerColumnShown(
    val server: VpnServer,
)

private fun subscriptionMenuEntries(
    sub: Subscription,
    onRename: () -> Unit,
    onDelete: () -> Unit,
): List<MenuEntry> =
    listOf(
        MenuEntry.Item(tr("Rename"), onClick = onRename),
        MenuEntry.Item(
            tr("Copy link"),
            onClick = {
                Platform.setClipboardText(sub.url)
            },
        ),
        MenuEntry.Separator,
        MenuEntry.Item(tr("Delete"), destructive = true, onClick = onDelete),
    )

// Content shown inside the AnimatedVisibility of one server in the animated column.
@Composable
private fun AnimatedVisibilityScope.animatedServerColumnItem(
    s: AnimatedServerColumnShown,
    row: @Composable (VpnServer) -> Unit,
) {
    // The gap sits inside the animated content, so it appears and disappears with the row instead
    // of remaining as empty space.
    Box(Modifier.padding(bottom = 8.dp)) {
        row(s.server)
    }
}

private fun serverRowMenuEntries(
    server: VpnServer,
    vm: MainViewModel,
    onRename: (VpnServer) -> Unit,
    onShowKey: (VpnServer) -> Unit,
): List<MenuEntry> =
    buildList {
        add(MenuEntry.Item(tr("Rename"), onClick = { onRename(server) }))
        add(MenuEntry.Item(tr("Show key"), onClick = { onShowKey(server) }))
        add(
            MenuEntry.Item(
                tr("Copy key"),
                onClick = {
                    Platform.setClipboardText(server.config)
                },
            ),
        )
        // Servers that come from a subscription cannot be deleted one by one.
        if (server.subscriptionId == null) {
            // The separator is added only together with Delete, so menus for subscription servers
            // end at Copy key with no trailing separator.
            add(MenuEntry.Separator)
            add(
                MenuEntry.Item(
                    tr("Delete"),
                    destructive = true,
                    onClick = { vm.deleteServer(server.id) },
                ),
            )
        }
    }

@Composable
private fun ServerRowContent(
    server: VpnServer,
    vm: MainViewModel,
) {
    val selected = server.id == vm.selectedId
    val location: ServerLocation? = vm.locations[server.id]
    // The lambda reads vm.selectedId when clicked, not when built, so keying remember on server
    // and vm alone still leaves the check current after the selection moves.
    val onClick =
        remember(server, vm) {
            {
                // Clicking the row that is already selected does nothing, so selectServer runs
                // only when the selection actually changes.
                if (server.id != vm.selectedId) vm.selectServer(server.id)
            }
        }
    ServerCard(
        server = server,
        selected = selected,
        location = location,
        modifier = Modifier.plainClickable(onClick = onClick),
    )
}
