package com.brisavio.desktop.ui

import com.brisavio.desktop.core.Autostart

/** Enables or disables autostart, returning whether it succeeded. */
internal fun setAutostartEnabled(v: Boolean): Boolean = Autostart.setEnabled(v)
