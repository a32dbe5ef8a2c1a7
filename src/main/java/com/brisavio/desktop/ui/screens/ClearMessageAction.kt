/*
 * Bound no-argument action that calls MainViewModel.clearMessage on each invocation.
 */
package com.brisavio.desktop.ui.screens

import com.brisavio.desktop.ui.MainViewModel

internal class ClearMessageAction(private val vm: MainViewModel) : (() -> Unit) {
    override fun invoke() = vm.clearMessage()
}
