package com.brisavio.desktop.ui.screens

/**
 * Dialogs the desktop window can show.
 */
internal enum class Sheet { AddServer, Settings, Logs }
