package com.brisavio.desktop.ui.screens

import androidx.compose.animation.core.MutableTransitionState
import com.brisavio.desktop.core.VpnServer

/**
 * Pairs a [VpnServer] with the [MutableTransitionState] that drives its
 * visibility animation in the server column.
 */
internal class AnimatedServerColumnShown(
    val server: VpnServer,
    val state: MutableTransitionState<Boolean>,
)
