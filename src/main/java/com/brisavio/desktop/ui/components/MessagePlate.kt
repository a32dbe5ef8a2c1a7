/*
 * Shows a short-lived notice bar that slides and fades in from below when a non-empty message
 * arrives, then asks the caller to clear it. The bar remembers the last text and tone so its
 * content stays visible during the exit animation, after the caller has set the message to null. A
 * keyed effect stores these values and schedules the dismissal. The bar hides only once the caller
 * responds to onDismiss with a null or empty message.
 */
package com.brisavio.desktop.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brisavio.desktop.core.tr
import com.brisavio.desktop.ui.MessageTone
import com.brisavio.desktop.ui.UiMessage
import com.brisavio.desktop.ui.theme.VpnColors
import com.brisavio.desktop.ui.theme.font

import kotlinx.coroutines.delay

/**
 * Floating message plate with slide animation.
 * Auto-dismisses 2.5 s after the message appears.
 */
@Composable
fun MessagePlate(message: UiMessage?, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // Keep text+tone while visible (so exit animation shows last message).
    var lastText by remember { mutableStateOf("") }
    var lastTone by remember { mutableStateOf(MessageTone.NEUTRAL) }

    // Keyed on the message, so a new message cancels the pending wait and restarts the 2500 ms
    // countdown. A null or empty message leaves the stored text and tone untouched.
    LaunchedEffect(message) {
        if (message != null && message.text.isNotEmpty()) {
            lastText = message.text
            lastTone = message.tone
            delay(2500)
            onDismiss()
        }
    }

    // Reads the remembered tone rather than the current message, so a fading plate keeps its dot
    // colour. Every tone other than ERROR, including NEUTRAL, gets green.
    val dot = if (lastTone == MessageTone.ERROR) VpnColors.danger else VpnColors.green

    // Both transitions last 250 ms. The offset lambda returns the plate's full height, so it
    // enters from, and leaves toward, one height below its place.
    AnimatedVisibility(
        visible = message != null && message.text.isNotEmpty(),
        modifier = modifier,
        enter = slideInVertically(animationSpec = tween(250)) { it } + fadeIn(animationSpec = tween(250)),
        exit = slideOutVertically(animationSpec = tween(250)) { it } + fadeOut(animationSpec = tween(250)),
    ) {
        // Modifiers apply in order: the first padding spaces the glass plate from its container,
        // and the second spaces the content inside it.
        Row(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .glassPlate(shape = RoundedCornerShape(16.dp))
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(8.dp).background(dot, CircleShape))
            Spacer(modifier = Modifier.width(12.dp))
            Text(text = tr(lastText), color = VpnColors.textPrimary, style = font(14))
        }
    }
}
