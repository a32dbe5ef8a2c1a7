package com.brisavio.desktop.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brisavio.desktop.core.tr
import com.brisavio.desktop.core.Subscription
import com.brisavio.desktop.core.VpnServer
import com.brisavio.desktop.ui.MainViewModel
import com.brisavio.desktop.ui.theme.font
import com.brisavio.desktop.ui.theme.VpnColors

/**
 * Scrolling sidebar list: hand-added servers first, then one collapsible section per subscription.
 * It only reads state from vm and sends actions back to it or to the callbacks, so it holds no
 * list state of its own.
 */
@Composable
internal fun ServerList(
    vm: MainViewModel,
    topInset: Dp,
    onAdd: () -> Unit,
    onRename: (VpnServer) -> Unit,
    onShowKey: (VpnServer) -> Unit,
    openSubscriptionMenu: String?,
    onSubscriptionMenu: (String?) -> Unit,
    onRenameSubscription: (Subscription) -> Unit,
    onDeleteSubscription: (Subscription) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Box lets the empty-state button sit centred on top of the scrolling column instead of
    // being placed inside it.
    Box(modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                // Start the list below the top inset.
                .padding(top = topInset)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(
                tr("Servers"),
                modifier = Modifier.padding(horizontal = 4.dp).padding(bottom = 8.dp),
                color = VpnColors.textSecondary, style = font(11, FontWeight.SemiBold),
            )
            // Hand-added servers are not tied to any subscription — list them
            // above the subscription sections.
            AnimatedServerColumn(vm.handAddedServers) { server ->
                ServerRow(
                    server = server,
                    selected = server.id == vm.selectedServerId,
                    onClick = { vm.selectServer(server.id) },
                    onRename = { onRename(server) },
                    onShowKey = { onShowKey(server) },
                    onDelete = { vm.deleteServer(server.id) },
                )
            }
            // Every subscription gets a header even when it has no servers, so it can still be
            // refreshed, renamed or deleted.
            for (subscription in vm.subscriptions) {
                // Keying by id keeps each section's remembered lambdas and animation state with
                // its subscription when the list is reordered or an entry is removed.
                key(subscription.id) {
                    val expanded = vm.isSectionExpanded(subscription.id)
                    val own = vm.serversOf(subscription.id)
                    Box(Modifier.padding(bottom = 8.dp)) {
                        // Only one menu can be open, because the caller holds a single id. The
                        // menu lambda passes this id to open it and null to close it.
                        SubscriptionHeader(
                            subscription,
                            own.size,
                            expanded,
                            subscription.id in vm.refreshingSubscriptions,
                            subscription.id in vm.subscriptionErrors,
                            openSubscriptionMenu == subscription.id,
                            remember(onSubscriptionMenu, subscription) {
                                { open -> onSubscriptionMenu(subscription.id.takeIf { open }) }
                            },
                            remember(vm, subscription) { { vm.toggleSection(subscription.id) } },
                            remember(vm, subscription) { { vm.refreshSubscription(subscription.id) } },
                            remember(onRenameSubscription, subscription) { { onRenameSubscription(subscription) } },
                            remember(onDeleteSubscription, subscription) { { onDeleteSubscription(subscription) } },
                        )
                    }
                    // While collapsing, the rows stay composed until the 200 ms shrink and fade
                    // finish.
                    AnimatedVisibility(
                        visible = expanded,
                        enter = fadeIn(animationSpec = tween(200)) + expandVertically(animationSpec = tween(200)),
                        exit = fadeOut(animationSpec = tween(200)) + shrinkVertically(animationSpec = tween(200)),
                    ) {
                        AnimatedServerColumn(own) { server ->
                            ServerRow(
                                server = server,
                                selected = server.id == vm.selectedServerId,
                                onClick = { vm.selectServer(server.id) },
                                onRename = { onRename(server) },
                                onShowKey = { onShowKey(server) },
                                onDelete = { vm.deleteServer(server.id) },
                            )
                        }
                    }
                }
            }
        }
        // This is drawn after the column so it stays on top. It shows only when vm.servers is
        // empty, which covers hand-added and subscription servers alike.
        AnimatedVisibility(
            visible = vm.servers.isEmpty(),
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(animationSpec = tween(300)),
            exit = fadeOut(animationSpec = tween(300)),
        ) {
            TextButton(onClick = onAdd) {
                Text(tr("Add server"))
            }
        }
    }
}
