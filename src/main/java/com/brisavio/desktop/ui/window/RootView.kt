/*
 * Composes the window's root layout: a hero backdrop with a tinted gradient, then a row holding an
 * animated, collapsible sidebar and the VPN screen. Above that row come a drag handle for resizing
 * the sidebar, a button that brings the sidebar back, and the dialogs and sheets. Later children
 * of the BoxWithConstraints draw above earlier ones, so dialogs and sheets cover everything else.
 * Dialogs appear while a nullable field on WindowUi is set, and sheets appear while their open
 * state or exit animation is live. The panelWidth state is shared by the sidebar layout and
 * SidebarDragHandler, and canvasState and connectedFraction reach the hero glass through
 * LocalHero.
 */
package com.brisavio.desktop.ui.window

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brisavio.desktop.core.Platform
import com.brisavio.desktop.ui.MainViewModel
import com.brisavio.desktop.ui.components.HeroContext
import com.brisavio.desktop.ui.components.LocalHero
import com.brisavio.desktop.ui.components.glassPlate
import com.brisavio.desktop.ui.components.heroBackground
import com.brisavio.desktop.ui.components.plainClickable
import com.brisavio.desktop.ui.screens.AddServerSheet
import com.brisavio.desktop.ui.screens.DeleteSubscriptionDialog
import com.brisavio.desktop.ui.screens.LogsSheet
import com.brisavio.desktop.ui.screens.RenameDialog
import com.brisavio.desktop.ui.screens.ServerList
import com.brisavio.desktop.ui.screens.SettingsSheet
import com.brisavio.desktop.ui.screens.Sheet
import com.brisavio.desktop.ui.screens.SheetHost
import com.brisavio.desktop.ui.screens.ShowKeyDialog
import com.brisavio.desktop.ui.screens.VpnScreen
import com.brisavio.desktop.ui.theme.VpnColors
import java.awt.Cursor

/**
 * The standard ease-in-out cubic curve, shared by the hero connection fade and the sidebar slide.
 */
private val EaseInOut = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

/**
 * Height in dp reserved at the top of the window, passed down as topInset to the VPN screen, the
 * sidebar and every sheet host.
 */
const val TOP_INSET = 52
/**
 * Gap around the sidebar panel. It is added to the panel width to size the sidebar column, applied
 * as the panel's start, top and bottom padding, and subtracted from topInset for the server list
 * header.
 */
private const val PANEL_INSET = 8f
private const val PANEL_RADIUS = 18f
private const val DEFAULT_SIDEBAR = 260f
/**
 * Allowed sidebar width range in dp; a restored width outside it is replaced by DEFAULT_SIDEBAR.
 */
internal const val MIN_SIDEBAR = 220f
internal const val MAX_SIDEBAR = 340f

/**
 * The composition root: the hero backdrop filling the window, the resizable sidebar panel next to the
 * main VPN screen, and the dialogs and sheets layered above them.
 */
@Composable
fun RootView(
    vm: MainViewModel,
    ui: WindowUi,
) {
    // May be null, in which case the sidebar-show button uses a left inset of zero.
    val titleBar = LocalTitleBar.current
    val topInset = TOP_INSET.dp
    val density = LocalDensity.current
    // Updated from onSizeChanged in pixels, so a resize recomposes this function with the new
    // bounds.
    var canvas by remember { mutableStateOf(Rect.Zero) }

    // The window's canvas bounds, handed to the hero glass through the shared context.
    val canvasState = remember { mutableStateOf(Rect.Zero) }
    // The remembered State object stays the same across recompositions, so HeroContext always
    // holds the same holder, and this write keeps its value current with the latest canvas size.
    canvasState.value = canvas

    // The State itself goes into HeroContext, not its value, so readers see every animation frame.
    // Connecting moves it from 0 to 1 over 900 ms, and disconnecting moves it back.
    val connectedFraction =
        animateFloatAsState(
            if (vm.isConnected) 1f else 0f,
            animationSpec =
                tween(
                    900,
                    easing = EaseInOut,
                ),
            label = "heroConnected",
        )

    CompositionLocalProvider(
        LocalHero provides HeroContext(vm.theme, connectedFraction, canvasState, vm.blurEnabled),
    ) {
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .onSizeChanged { canvas = Rect(0f, 0f, it.width.toFloat(), it.height.toFloat()) }
                .heroBackground(),
        ) {
            // A scrim over the hero: 25% background colour at the top, 8% in the middle and 45% at
            // the bottom.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
                0f to VpnColors.background.copy(alpha = 0.25f),
                0.5f to VpnColors.background.copy(alpha = 0.08f),
                1f to VpnColors.background.copy(alpha = 0.45f),
            )))

            // A stored width outside the allowed range falls back to the default.
            val panelWidth = remember {
                // Read once, because remember has no keys. A stored 400 becomes 260, a stored 300
                // is kept, and later changes to vm.sidebarWidth do not reset it.
                mutableStateOf(
                    vm.sidebarWidth
                        .takeIf { it in MIN_SIDEBAR..MAX_SIDEBAR }
                        ?: DEFAULT_SIDEBAR,
                )
            }
            // A visible 260 dp panel gives a 268 dp column target; when hidden the target is 0,
            // and animatedWidth slides there over 300 ms.
            val targetWidth = if (vm.sidebarVisible) (panelWidth.value + PANEL_INSET).dp else 0.dp
            val animatedWidth by animateDpAsState(
                targetValue = targetWidth,
                animationSpec = tween(300, easing = EaseInOut),
                label = "sidebar",
            )

            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The outer box animates its width and clips. The inner box keeps the full
                // required width and is pinned to the top end, so while collapsing the panel
                // slides off to the left instead of being squeezed.
                Box(Modifier.width(animatedWidth).fillMaxHeight().clipToBounds()) {
                    Box(
                        Modifier
                            .requiredWidth((panelWidth.value + PANEL_INSET).dp)
                            .fillMaxHeight()
                            .align(Alignment.TopEnd),
                    ) {
                        SidebarPanel(vm, ui, panelWidth.value.dp, topInset)
                    }
                }

                // The weight takes whatever width the sidebar column leaves, so the screen widens
                // as the sidebar collapses.
                VpnScreen(vm, topInset, { ui.open(Sheet.Settings) }, Modifier.weight(1f))
            }

            // Drag handle on the sidebar's trailing edge for resizing it.
            if (vm.sidebarVisible) {
                // A 6 dp strip centred on the animated edge (3 dp each side) and starting below
                // topInset. The handler gets the panelWidth State itself, so changes it makes
                // resize the panel live.
                Box(
                    Modifier
                        .offset(animatedWidth - 3.dp, topInset)
                        .width(6.dp)
                        .fillMaxHeight()
                        .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
                        .pointerInput(Unit, SidebarDragHandler(vm, panelWidth, density)),
                )
            }

            // The sidebar-show button, shown only while the sidebar is hidden.
            AnimatedVisibility(
                visible = !vm.sidebarVisible,
                modifier = Modifier.padding(start = ((titleBar?.leftInset ?: 0f) + 10f).dp, top = 8.dp),
                enter = fadeIn(tween(200)),
                exit = fadeOut(tween(150)),
            ) {
                // Placed 10 dp right of the title bar's left inset so it clears whatever the title
                // bar reserves there.
                ToolbarButton("sidebar-show", { vm.setSidebarVisible(true) }, ToolbarIcons.showSidebar)
            }

            // Each dialog shows while its WindowUi field is non-null. Both confirm and dismiss
            // clear the field, which removes the dialog on the next recomposition.
            ui.renaming?.let { server ->
                RenameDialog(
                    initialName = server.name,
                    onConfirm = { vm.renameServer(server.id, it); ui.renaming = null },
                    onDismiss = { ui.renaming = null },
                )
            }
            // Copying sets the clipboard to the server's config but leaves the dialog open; only
            // dismiss clears showingKeyFor.
            ui.showingKeyFor?.let { server ->
                ShowKeyDialog(
                    serverName = server.name,
                    config = server.config,
                    onCopy = { Platform.clipboardText = server.config },
                    onDismiss = { ui.showingKeyFor = null },
                )
            }
            ui.renamingSubscription?.let { sub ->
                RenameDialog(
                    initialName = sub.displayName,
                    onConfirm = { vm.renameSubscription(sub.id, it); ui.renamingSubscription = null },
                    onDismiss = { ui.renamingSubscription = null },
                )
            }
            // The second argument tells the dialog whether the tunnel currently runs on this
            // subscription.
            ui.deletingSubscription?.let { sub ->
                DeleteSubscriptionDialog(
                    sub.displayName,
                    vm.isTunnelOnSubscription(sub.id),
                    { vm.deleteSubscription(sub.id); ui.deletingSubscription = null },
                    { ui.deletingSubscription = null },
                )
            }

            // Sheets stay composed while open or while their exit animation runs.
            val sheetMaxHeight = maxHeight - 20.dp
            // Closing sets only targetState to false, so the host stays composed until
            // currentState also turns false and the exit animation ends. The sheetMaxHeight above
            // is the window's height limit minus 20 dp.
            if (ui.addServer.currentState || ui.addServer.targetState) {
                SheetHost(ui.addServer, topInset, { ui.addServer.targetState = false }) {
                    AddServerSheet(vm, { ui.addServer.targetState = false })
                }
            }
            // Settings can open the logs sheet through ui.open while it is still showing, so both
            // sheets can be composed at once.
            if (ui.settings.currentState || ui.settings.targetState) {
                SheetHost(ui.settings, topInset, { ui.settings.targetState = false }) {
                    SettingsSheet(
                        vm,
                        sheetMaxHeight,
                        { ui.settings.targetState = false },
                        { ui.open(Sheet.Logs) },
                    )
                }
            }
            if (ui.logs.currentState || ui.logs.targetState) {
                SheetHost(ui.logs, topInset, { ui.logs.targetState = false }) {
                    LogsSheet(vm, sheetMaxHeight, { ui.logs.targetState = false })
                }
            }
        }
    }
}

/**
 * The glass sidebar card, padded 8 dp on the start and top and 9 dp at the bottom. ServerList
 * fills it, and the toolbar row is drawn after it, so the toolbar sits above the list's header
 * strip. Its callbacks only set fields on WindowUi, and RootView reads those fields to show the
 * matching dialog.
 */
@Composable
private fun SidebarPanel(
    vm: MainViewModel,
    ui: WindowUi,
    width: Dp,
    topInset: Dp,
) {
    val shape = RoundedCornerShape(PANEL_RADIUS.dp)
    Box(
        Modifier
            .padding(
                start = PANEL_INSET.dp,
                top = PANEL_INSET.dp,
                bottom = PANEL_INSET.dp + 1.dp,
            )
            .width(width)
            .fillMaxHeight()
            .glassPlate(
                shape,
                VpnColors.sidebarPanel,
                0.88f,
                borderColor = Color.White.copy(alpha = 0.17f),
            ),
    ) {
        ServerList(
            vm,
            topInset - PANEL_INSET.dp,
            { ui.open(Sheet.AddServer) },
            { ui.renaming = it },
            { ui.showingKeyFor = it },
            ui.subscriptionMenu,
            { ui.subscriptionMenu = it },
            { ui.renamingSubscription = it },
            { ui.deletingSubscription = it },
        )
        // Height is topInset minus the panel inset (52 - 8 = 44 dp), matching the header height
        // given to ServerList so the buttons line up with it.
        Row(
            Modifier
                .fillMaxWidth()
                .height(topInset - PANEL_INSET.dp)
                .padding(end = 6.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ToolbarButton("sidebar-add", { ui.open(Sheet.AddServer) }, ToolbarIcons.add)
            ToolbarButton("sidebar-hide", { vm.setSidebarVisible(false) }, ToolbarIcons.hideSidebar)
        }
    }
}

/**
 * A 40 by 32 dp button that shows a faint white rounded highlight while hovered; key is passed to
 * titleBarClient.
 */
@Composable
private fun ToolbarButton(
    key: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Remembered so hover tracking survives recomposition; hoverable feeds it and
    // collectIsHoveredAsState turns it into the flag that picks the background.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Box(
        Modifier
            .titleBarClient(key)
            .size(40.dp, 32.dp)
            .background(
                if (hovered) Color.White.copy(alpha = 0.08f) else Color.Transparent,
                RoundedCornerShape(8.dp),
            )
            .hoverable(interaction)
            .plainClickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
