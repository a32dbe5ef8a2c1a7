/*
 * Bound (Boolean) -> Unit callback that forwards each received value to
 * MainViewModel.setStartMinimized.
 */
package com.brisavio.desktop.ui.screens

import com.brisavio.desktop.ui.MainViewModel

internal class StartMinimizedToggle(private val vm: MainViewModel) : ((Boolean) -> Unit) {
    override fun invoke(v: Boolean) = vm.setStartMinimized(v)
}
