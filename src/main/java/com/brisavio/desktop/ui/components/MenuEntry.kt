/*
 * Menu rows are modeled as either clickable items or plain separators.
 */
package com.brisavio.desktop.ui.components

sealed class MenuEntry {
  /**
   * Destructive defaults to false, so only explicit items get flagged.
   */
  class Item(
    val title: String,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
  ) : MenuEntry()

  data object Separator : MenuEntry()
}
