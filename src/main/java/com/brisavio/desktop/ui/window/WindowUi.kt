package com.brisavio.desktop.ui.window

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brisavio.desktop.core.Subscription
import com.brisavio.desktop.core.VpnServer
import com.brisavio.desktop.ui.screens.Sheet

/**
 * Per-window UI state: which sheets and dialogs this window currently shows.
 * Sheet visibility is a `MutableTransitionState`; dialog targets are snapshot state.
 */
class WindowUi {
    /**
     * Open checks read targetState, not currentState, so a sheet still animating out already
     * counts as closed.
     */
    val addServer = MutableTransitionState(false)
    val settings = MutableTransitionState(false)
    val logs = MutableTransitionState(false)

    var renaming by mutableStateOf<VpnServer?>(null)
    var showingKeyFor by mutableStateOf<VpnServer?>(null)
    /** Id of the subscription whose context menu is open, if any. */
    var subscriptionMenu by mutableStateOf<String?>(null)
    var renamingSubscription by mutableStateOf<Subscription?>(null)
    var deletingSubscription by mutableStateOf<Subscription?>(null)

    /** Present [sheet]; the logs sheet may be layered over the settings sheet. */
    fun open(sheet: Sheet) {
        when (sheet) {
            // Add-server and settings each close every other sheet, so at most one of them is
            // open.
            Sheet.AddServer -> { settings.targetState = false; logs.targetState = false; addServer.targetState = true }
            Sheet.Settings -> { addServer.targetState = false; logs.targetState = false; settings.targetState = true }
            // Settings is left as it is here, so logs can sit on top of it.
            Sheet.Logs -> { addServer.targetState = false; logs.targetState = true }
        }
    }

    /** ESC: dismiss the topmost open layer (a context dialog, else a sheet). Returns true if anything closed. */
    fun dismissTop(): Boolean = when {
        // Order is the stacking order: dialogs before sheets, and logs before settings, so ESC
        // closes the one drawn on top.
        renaming != null -> { renaming = null; true }
        showingKeyFor != null -> { showingKeyFor = null; true }
        renamingSubscription != null -> { renamingSubscription = null; true }
        deletingSubscription != null -> { deletingSubscription = null; true }
        logs.targetState -> { logs.targetState = false; true }
        addServer.targetState -> { addServer.targetState = false; true }
        settings.targetState -> { settings.targetState = false; true }
        else -> false
    }

    /** Whether anything is layered over this window (mirrors [dismissTop]'s branches). */
    val anyOpen: Boolean
        get() = renaming != null || showingKeyFor != null || renamingSubscription != null ||
            deletingSubscription != null || addServer.targetState || settings.targetState || logs.targetState
}
