package com.brisavio.desktop.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.brisavio.desktop.ui.MainViewModel

/**
 * Cancels a pending add on the ViewModel when the add-server dialog leaves
 * composition.
 */
internal class AddServerDisposable(private val vm: MainViewModel) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition, including on dismissal without
     * adding.
     */
    override fun dispose() = vm.cancelAdd()
}
