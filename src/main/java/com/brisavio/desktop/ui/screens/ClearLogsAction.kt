package com.brisavio.desktop.ui.screens

import com.brisavio.desktop.ui.MainViewModel

/**
 * Bound action that clears the log buffer held by the ViewModel.
 */
internal class ClearLogsAction(private val vm: MainViewModel) : (() -> Unit) {
    /**
     * No equals override, so each new instance compares unequal to earlier ones.
     */
    override fun invoke() = vm.clearLogs()
}
