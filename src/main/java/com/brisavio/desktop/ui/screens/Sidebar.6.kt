package com.brisavio.desktop.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brisavio.desktop.core.VpnServer
import com.brisavio.desktop.core.tr
import com.brisavio.desktop.ui.MainViewModel
import com.brisavio.desktop.ui.components.FilledButton
import com.brisavio.desktop.ui.theme.VpnColors
import com.brisavio.desktop.ui.theme.font

@Composable
fun ServerList(
    vm: MainViewModel,
    topInset: Dp,
    onAdd: () -> Unit,
    onRename: (VpnServer) -> Unit,
    onShowKey: (VpnServer) -> Unit,
    openSubscriptionMenu: String?,
    onSubscriptionMenu: (String?) -> Unit,
    onRenameSubscription: (String) -> Unit,
    onDeleteSubscription: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val servers by vm.servers.collectAsState()
    val subscriptions by vm.subscriptions.collectAsState()

    // Local helper so every group renders rows with the same vm and per-server callbacks.
    @Composable
    fun ServerRow(server: VpnServer) {
        ServerCard(
            server = server,
            vm = vm,
            onRename = { onRename(server) },
            onShowKey = { onShowKey(server) },
        )
    }

    Column(modifier = modifier.fillMaxSize().padding(top = topInset)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            // groupBy keeps groups in the order each subscriptionId first appears in servers, and
            // servers with a null subscriptionId form their own group with no header.
            servers.groupBy { it.subscriptionId }.forEach { (subscriptionId, own) ->
                if (subscriptionId != null) {
                    // The raw subscriptionId stands in as the title when no subscription in the
                    // list has that id.
                    SubscriptionHeader(
                        title = subscriptions.firstOrNull { it.id == subscriptionId }?.name ?: subscriptionId,
                        menuOpen = openSubscriptionMenu == subscriptionId,
                        onMenuOpen = { open ->
                            onSubscriptionMenu(if (open) subscriptionId else null)
                        },
                        onRename = { onRenameSubscription(subscriptionId) },
                        onDelete = { onDeleteSubscription(subscriptionId) },
                    )
                }
                AnimatedVisibility(visible = own.isNotEmpty()) {
                    AnimatedServerColumn(own) { ServerRow(it) }
                }
            }
        }
        // This sits outside the scrolling column, so the empty hint and Add button stay below the
        // list area and only appear when no servers exist.
        AnimatedVisibility(visible = servers.isEmpty()) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "List is empty — add a server below".tr(),
                    color = VpnColors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = font(13),
                )
                FilledButton(
                    text = "Add".tr(),
                    color = VpnColors.accent,
                    contentColor = Color.Black,
                    fontWeight = FontWeight.Bold,
                    horizontalPadding = 16.dp,
                    verticalPadding = 8.dp,
                    icon = Icons.Filled.Add,
                    onClick = onAdd,
                )
            }
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun SubscriptionHeader(
    title: String,
    menuOpen: Boolean,
    onMenuOpen: (Boolean) -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    Box {
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .onPointerEvent(PointerEventType.Press) {
                    // A right click opens the subscription context menu
                    if (it.button == PointerButton.Secondary) {
                        onMenuOpen(true)
                    }
                },
        )
        // Expansion is driven entirely by the caller's state, so the menu stays open until
        // onMenuOpen(false) leads the caller to change menuOpen.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { onMenuOpen(false) }) {
            // Each item closes the menu before acting, so the menu does not stay open over a
            // rename dialog or a deleted header.
            DropdownMenuItem(
                text = { Text("Rename".tr()) },
                onClick = {
                    onMenuOpen(false)
                    onRename()
                },
            )
            DropdownMenuItem(
                text = { Text("Delete".tr()) },
                onClick = {
                    onMenuOpen(false)
                    onDelete()
                },
            )
        }
    }
}
