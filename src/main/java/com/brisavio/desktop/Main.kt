/*
 * Starts the desktop VPN client: it takes a single-instance lock, builds one tunnel and one view
 * model, then runs a Compose application with a tray icon and a main window that can be hidden and
 * reopened. The tray menu and the window both read connection state and server lists from the view
 * model, and both send actions back to it. Closing the window saves its bounds. When a tunnel is
 * up or connecting and a tray exists, closing hides the window instead of quitting. Keys go
 * through a preview pass for shortcuts first, and only keys that pass declines reach the paste
 * handler.
 */
package com.brisavio.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import com.brisavio.desktop.core.Autostart
import com.brisavio.desktop.core.Platform
import com.brisavio.desktop.core.tr
import com.brisavio.desktop.ui.ConnectionState
import com.brisavio.desktop.ui.MainViewModel
import com.brisavio.desktop.ui.screens.Sheet
import com.brisavio.desktop.ui.window.LocalTitleBar
import com.brisavio.desktop.ui.window.RootView
import com.brisavio.desktop.ui.window.WindowUi
import com.brisavio.desktop.ui.window.rememberTitleBar
import com.brisavio.desktop.ui.window.titleBarHeightDp
import com.brisavio.desktop.vpn.SimulatedTunnel
import com.brisavio.desktop.vpn.Tunnel
import com.brisavio.desktop.vpn.XrayTunnel
import java.awt.Dimension
import java.awt.Frame
import java.awt.SystemTray
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

fun main(args: Array<String>) {
    // A launch is treated as a login launch only when the autostart argument appears among the
    // command-line arguments.
    val startAtLogin = Autostart.ARG in args
    // When acquire returns null, main returns before any tray or window is created.
    val instance = SingleInstance.acquire(!startAtLogin) ?: return
    // Checked once and reused both for the initial visibility and for deciding whether closing may
    // hide instead of quit.
    val trayAvailable = SystemTray.isSupported()

    application {
        // remember keeps the tunnel, view model and window UI state as single instances for the
        // whole application composition.
        val tunnel = remember { createTunnel() }
        val vm = remember { MainViewModel(tunnel) }
        val ui = remember { WindowUi() }

        // A login launch stays out of the way in the tray (when allowed); a manual launch
        // shows the window. The single-instance show request reopens it.
        var open by remember { mutableStateOf(!startAtLogin || !vm.startMinimized || !trayAvailable) }
        // Setting open alone cannot raise a window that is already open, so each bump restarts the
        // focus effect keyed on this counter.
        var focusBump by remember { mutableStateOf(0) }
        val trayState = rememberTrayState()
        // Limits the hide-to-tray notification to the first hide of this run.
        var trayHintShown by remember { mutableStateOf(false) }

        fun showWindow() {
            open = true
            focusBump++
        }

        // Order matters: the view model shuts down before the instance lock is released and the
        // application exits.
        fun quit() {
            vm.shutdown()
            instance.release()
            exitApplication()
        }

        // Runs once at first composition: it registers the show handler, then loads autostart,
        // restores the connection and refreshes due subscriptions, in that order.
        LaunchedEffect(Unit) {
            instance.onShowRequest = { showWindow() }
            vm.loadAutostart()
            vm.restoreConnection()
            vm.refreshDueSubscriptions()
        }

        // The tray icon is rebuilt only when the connection state changes.
        val tray = remember(vm.connectionState) { ShieldIcon(vm.connectionState) }
        Tray(
            icon = tray,
            state = trayState,
            tooltip = "Pump VPN — ${statusText(vm.connectionState)}",
            onAction = { showWindow() },
            menu = {
                Item(statusText(vm.connectionState), enabled = false, onClick = {})
                vm.selectedServer?.let { selected ->
                    Item(selected.name, enabled = false, onClick = {})
                }
                Separator()
                Item(
                    tr(if (vm.connectionState == ConnectionState.DISCONNECTED) "Connect" else "Disconnect"),
                    enabled = vm.canToggle,
                    onClick = vm::toggle,
                )

                if (vm.servers.isNotEmpty()) {
                    // Hand-added servers are listed at the top level, then each subscription gets
                    // its own submenu. A check mark follows the selected id.
                    Menu(tr("Servers")) {
                        vm.handAddedServers.forEach { server ->
                            CheckboxItem(
                                text = server.name,
                                checked = server.id == vm.selectedId,
                                onCheckedChange = { vm.selectServer(server.id) },
                            )
                        }
                        vm.subscriptions.forEach { subscription ->
                            Menu(subscription.displayName) {
                                vm.serversOf(subscription.id).forEach { server ->
                                    CheckboxItem(
                                        text = server.name,
                                        checked = server.id == vm.selectedId,
                                        onCheckedChange = { vm.selectServer(server.id) },
                                    )
                                }
                            }
                        }
                    }
                }
                Separator()
                Item(tr("Open Pump VPN"), onClick = { showWindow() })
                Item(tr("Settings…"), onClick = {
                    showWindow()
                    ui.open(Sheet.Settings)
                })
                Separator()
                Item(tr("Quit Pump VPN"), onClick = ::quit)
            },
        )

        // The window exists only while open is true, so hiding to the tray disposes it and
        // reopening composes it again.
        if (open) {
            // Reopen the window where the user left it, at its last size.
            // A first run opens centred at the default 920×660.
            val saved = vm.windowBounds
            // Saved bounds are read as [x, y, width, height] in dp; for example [100.0, 80.0,
            // 1000.0, 700.0] opens a 1000×700 window at (100, 80).
            val windowSize = saved
                ?.let { DpSize(it[2].toFloat().dp, it[3].toFloat().dp) }
                ?: DpSize(920.dp, 660.dp)
            val windowPosition = saved
                ?.let { WindowPosition(it[0].toFloat().dp, it[1].toFloat().dp) }
                ?: WindowPosition(Alignment.Center)
            // Because this sits inside the open branch, a fresh window state is built on each
            // reopen and picks up the bounds saved at the last close.
            val windowState = rememberWindowState(position = windowPosition, size = windowSize)

            Window(
                onCloseRequest = {
                    // Persist where the user left the window so the next open restores it.
                    vm.windowBounds = listOf(
                        windowState.position.x.value.toDouble(),
                        windowState.position.y.value.toDouble(),
                        windowState.size.width.value.toDouble(),
                        windowState.size.height.value.toDouble(),
                    )
                    if (vm.connectionState != ConnectionState.DISCONNECTED && trayAvailable) {
                        // While a tunnel is up or coming up, hide to the tray instead of quitting.
                        open = false
                        // The flag is set before sending, so a later close while still connected
                        // hides the window silently.
                        if (!trayHintShown) {
                            trayHintShown = true
                            trayState.sendNotification(
                                Notification(
                                    "Pump VPN",
                                    tr("Pump VPN keeps running in the tray. To quit, use the tray icon menu."),
                                ),
                            )
                        }
                    } else {
                        // Reached when disconnected or when no tray exists to hide into.
                        quit()
                    }
                },
                state = windowState,
                title = "Pump VPN",
                icon = painterResource("images/app_icon.png"),
                onPreviewKeyEvent = { event -> handleShortcut(event, vm, ui) },
                // Command/Ctrl+V adds a server from the clipboard while no sheet or dialog is open.
                onKeyEvent = { event ->
                    val paste = event.type == KeyEventType.KeyDown &&
                        isShortcut(event) &&
                        event.key == Key.V &&
                        !ui.anyOpen
                    if (paste) vm.addFromClipboard(Platform.clipboardText)
                    paste
                },
            ) {
                // Applied once after the window is created; the user cannot shrink the window
                // below this size.
                LaunchedEffect(Unit) {
                    window.minimumSize = Dimension(680, 560)
                }

                // Regaining focus is a chance to refresh the subscriptions that are due.
                DisposableEffect(window) {
                    // Each time the window gains focus, a refresh of due subscriptions is
                    // requested.
                    val listener = object : WindowAdapter() {
                        override fun windowGainedFocus(e: WindowEvent) {
                            vm.refreshDueSubscriptions()
                        }
                    }
                    window.addWindowFocusListener(listener)
                    // Removing the listener on dispose keeps a hidden or recreated window from
                    // holding a stale listener.
                    onDispose { window.removeWindowFocusListener(listener) }
                }

                // Runs on first open with 0 and again on every bump while open, un-minimising the
                // window and bringing it to the front.
                LaunchedEffect(focusBump) {
                    // extendedState is a bit set, so only the ICONIFIED bit is tested and then
                    // replaced with NORMAL.
                    if (window.extendedState and Frame.ICONIFIED != 0) {
                        window.extendedState = Frame.NORMAL
                    }
                    window.toFront()
                    window.requestFocus()
                }
                // The title bar is provided to RootView through a composition local instead of
                // being passed as a parameter.
                val titleBar = rememberTitleBar(window, titleBarHeightDp.dp)
                CompositionLocalProvider(LocalTitleBar provides titleBar) {
                    RootView(vm, ui)
                }
            }
        }
    }
}

/**
 * Xray when a directory for it is available; otherwise, or with PUMP_SIMULATE=1,
 * the simulated tunnel.
 */
private fun createTunnel(): Tunnel {
    // Checked before the xray directory, so the variable forces simulation even where Xray is
    // available.
    if (System.getenv("PUMP_SIMULATE") == "1") return SimulatedTunnel()
    val dir = Platform.xrayDir ?: return SimulatedTunnel()
    return XrayTunnel(dir, Platform.isWindows)
}

/**
 * The when covers all three states, so every state yields a translated label.
 */
private fun statusText(s: ConnectionState) = tr(
    when (s) {
        ConnectionState.CONNECTED -> "Connected"
        ConnectionState.CONNECTING -> "Connecting…"
        ConnectionState.DISCONNECTED -> "Disconnected"
    }
)

/** The primary modifier: Command on macOS, Ctrl elsewhere. */
private fun isShortcut(e: KeyEvent): Boolean = if (Platform.isMac) e.isMetaPressed else e.isCtrlPressed

/**
 * Returns true to consume the key. Only key-down events are considered, so releases always pass
 * through.
 */
private fun handleShortcut(e: KeyEvent, vm: MainViewModel, ui: WindowUi): Boolean {
    if (e.type != KeyEventType.KeyDown) return false
    // Escape dismisses whatever sits on top (the topmost sheet or the confirm dialog).
    if (e.key == Key.Escape) return ui.dismissTop()
    // Without the platform modifier, every key except Escape is left to other handlers.
    if (!isShortcut(e)) return false
    when (e.key) {
        // The key is consumed even when toggling is not allowed, because the function still
        // reaches the final return true.
        Key.K -> if (vm.canToggle) vm.toggle()
        Key.N -> ui.open(Sheet.AddServer)
        Key.L -> ui.open(Sheet.Logs)
        Key.Comma -> ui.open(Sheet.Settings)
        else -> {
            // Keys 1 to 9 map to indexes 0 to 8; Ctrl+3 (Command+3 on macOS) gives index 2 and
            // selects the third server in vm.servers.
            val digits = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine)
            val index = digits.indexOf(e.key)
            // Unmatched keys such as V return false here, which lets the window's onKeyEvent
            // handle paste.
            if (index < 0) return false
            // An index past the end of the list selects nothing, but the key is still consumed.
            vm.servers.getOrNull(index)?.let { vm.selectServer(it.id) }
        }
    }
    return true
}
