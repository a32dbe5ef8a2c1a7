package com.brisavio.desktop.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brisavio.desktop.ui.components.plainClickable
import com.brisavio.desktop.ui.theme.VpnColors

/**
 * The layer one sheet is shown in: a scrim over the window that dismisses on click, and the
 * sheet's panel sliding down from under the top inset. [state] drives both, so the caller keeps
 * the layer composed until its exit animation has finished.
 */
@Composable
fun SheetHost(
    state: MutableTransitionState<Boolean>,
    topInset: Dp,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    AnimatedVisibility(visibleState = state, enter = fadeIn(tween(200)), exit = fadeOut(tween(200))) {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).plainClickable(onClick = onDismiss),
            contentAlignment = Alignment.TopCenter,
        ) {
            val shape = RoundedCornerShape(20.dp)
            Box(
                Modifier
                    .padding(top = topInset, bottom = 10.dp, start = 16.dp, end = 16.dp)
                    .animateEnterExit(
                        enter = slideInVertically(tween(250)) { -it / 3 },
                        exit = slideOutVertically(tween(200)) { -it / 3 },
                    )
                    .widthIn(max = 460.dp)
                    .background(VpnColors.surface, shape)
                    .border(1.dp, VpnColors.border, shape)
                    // Clicks inside the panel must not reach the scrim and dismiss it.
                    .plainClickable { },
            ) { content() }
        }
    }
}
