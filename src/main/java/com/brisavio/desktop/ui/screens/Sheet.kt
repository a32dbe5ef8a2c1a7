package com.brisavio.desktop.ui.screens

/**
 * Dialogs the desktop window can show.
 */
enum class Sheet { AddServer, Settings, Logs }
