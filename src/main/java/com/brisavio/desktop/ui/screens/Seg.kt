package com.brisavio.desktop.ui.screens

/**
 * One option in a segmented control — text label, selection flag, and tap
 * handler.
 */
internal class Seg(val label: String, val selected: Boolean, val onTap: () -> Unit)
