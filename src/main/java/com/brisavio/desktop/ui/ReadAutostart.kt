package com.brisavio.desktop.ui

import com.brisavio.desktop.core.Autostart

/** Returns whether autostart is enabled. */
internal fun readAutostartEnabled(): Boolean = Autostart.isEnabled()
