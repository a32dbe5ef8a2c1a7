package com.brisavio.desktop.ui

import com.brisavio.desktop.core.Autostart

/** Refreshes the autostart state, then returns whether it is enabled. */
internal fun refreshAutostartState(): Boolean {
    // Order matters: isEnabled is read only after refresh has run.
    Autostart.refresh()
    return Autostart.isEnabled()
}
