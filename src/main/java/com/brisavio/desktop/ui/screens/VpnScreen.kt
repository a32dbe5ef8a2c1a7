package com.brisavio.desktop.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavio.desktop.core.Feedback
import com.brisavio.desktop.core.tr
import com.brisavio.desktop.ui.MainViewModel
import com.brisavio.desktop.ui.components.ChartStat
import com.brisavio.desktop.ui.components.ConnectButton
import com.brisavio.desktop.ui.components.MessagePlate
import com.brisavio.desktop.ui.components.glassPlate
import com.brisavio.desktop.ui.components.plainClickable
import com.brisavio.desktop.ui.components.rememberFlyingOffset
import com.brisavio.desktop.ui.theme.DumbbellIcon
import com.brisavio.desktop.ui.theme.VpnColors
import com.brisavio.desktop.ui.theme.font

/**
 * The main screen: header, live statistics, the draggable connect button and the
 * status message at the bottom.
 */
@Composable
fun VpnScreen(vm: MainViewModel, topInset: Dp, onOpenSettings: () -> Unit, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier.fillMaxSize().padding(top = topInset)) {
        // These are dp counts, not pixels, so the travel bounds and every offset below are in dp.
        val travelW = maxWidth.value
        val travelH = maxHeight.value

        Column(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Header(onOpenSettings, Modifier.padding(top = 12.dp))
            // Pushes the statistics to the bottom of the column.
            Spacer(Modifier.weight(1f))
            LiveChartStat(vm, Modifier.padding(bottom = 16.dp))
        }

        // The button is centred, so an offset of (0, 0) is the centre and the ±half ranges reach
        // the edges.
        ConnectButtonHost(vm, travelW, travelH, Modifier.align(Alignment.Center))

        // The status message sits at the bottom of the screen.
        MessagePlate(
            message = vm.message,
            onDismiss = remember(vm) { ClearMessageAction(vm) },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/**
 * Hosts the connect button: it can be dragged within the travel area around the
 * centre, and is moved by the flying engine while the floating mode is on.
 */
@Composable
private fun ConnectButtonHost(vm: MainViewModel, travelW: Float, travelH: Float, modifier: Modifier) {
    val density = LocalDensity.current
    // Half the room left after the button's size, e.g. a 400dp wide area gives (400 − 220) / 2 =
    // 90, so x stays within ±90. An area narrower than the button gives 0 and pins it to the
    // centre.
    val halfX = ((travelW - BUTTON) / 2f).coerceAtLeast(0f)
    val halfY = ((travelH - BUTTON) / 2f).coerceAtLeast(0f)

    // Resting position in dp, restored from the saved value and reset when the wipe nonce changes.
    var rest by remember(vm.wipeNonce) { mutableStateOf(Offset(vm.connectButtonX, vm.connectButtonY)) }
    // When the area shrinks, the saved position is pulled back inside it. It is saved again only
    // if clamping actually moved it.
    LaunchedEffect(halfX, halfY) {
        clamp(halfX, halfY, rest).let { if (it != rest) { rest = it; vm.setConnectButtonPosition(it.x, it.y) } }
    }

    val floating = vm.floatingButton
    val flying = rememberFlyingOffset(floating, Offset(halfX, halfY), rest)
    // The drag handler below is keyed on floating and the wipe nonce and is not restarted on resize.
    // rememberUpdatedState lets it always clamp against the current bounds.
    val clampNow = remember(halfX, halfY) { { o: Offset -> clamp(halfX, halfY, o) } }
    val clampRef by rememberUpdatedState(clampNow)

    Box(
        modifier
            .offset { with(density) { IntOffset(flying.x.dp.roundToPx(), flying.y.dp.roundToPx()) } }
            .pointerInput(floating, vm.wipeNonce) {
                // With no detector installed the button ignores drags. Keying on floating restarts
                // this block when the mode toggles, and on the nonce when a wipe resets rest.
                if (floating) return@pointerInput // no dragging while the button flies
                detectDragGestures(
                    onDragStart = { Feedback.pickUp() },
                    onDragEnd = { vm.setConnectButtonPosition(rest.x, rest.y) },
                    onDragCancel = { vm.setConnectButtonPosition(rest.x, rest.y) },
                ) { change, drag ->
                    change.consume()
                    // The drag delta is in pixels and rest is in dp. At density 2, a 10px move
                    // shifts the button by 5dp.
                    rest = clampRef(rest + Offset(drag.x / density.density, drag.y / density.density))
                }
            },
        contentAlignment = Alignment.TopStart,
    ) { LiveConnectButton(vm) }
}

/**
 * Size of the connect button in dp. The travel half-ranges subtract it.
 */
private const val BUTTON = 220f

@Composable
private fun LiveConnectButton(vm: MainViewModel) {
    // Wrapping vm::toggle in remember keeps the same lambda instance across recompositions.
    ConnectButton(vm.isConnected, vm.isConnecting, vm.canToggle, vm.live.duration, remember(vm) { vm::toggle })
}

@Composable
private fun LiveChartStat(vm: MainViewModel, modifier: Modifier) {
    val l = vm.live
    ChartStat(l.downSpeed, l.upSpeed, l.traffic, l.downHistory, l.upHistory, l.trafficHistory, vm.showGraphs, modifier)
}

@Composable
private fun Header(onOpenSettings: () -> Unit, modifier: Modifier) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            Modifier.size(40.dp).glassPlate(RoundedCornerShape(12.dp), Color.White, 0.06f, false)
                .drawBehind { drawRoundRect(VpnColors.accent.copy(alpha = 0.15f), cornerRadius = CornerRadius(12.dp.toPx())) },
            contentAlignment = Alignment.Center,
        ) { DumbbellIcon(VpnColors.accent, Modifier.size(24.dp)) }
        Column {
            Text(buildAnnotatedString {
                withStyle(SpanStyle(color = VpnColors.textPrimary)) { append("PUMP ") }
                withStyle(SpanStyle(color = VpnColors.accent)) { append("VPN") }
            }, style = font(20, FontWeight.Black))
            Text(
                tr("STRENGTH IN FREEDOM"), style = font(10, FontWeight.Medium, 2.sp),
                color = VpnColors.accent,
            )
        }
        Spacer(Modifier.weight(1f))
        IconBadge(Icons.Filled.Settings, onClick = onOpenSettings)
    }
}

/** A small frosted square button carrying one icon. */
@Composable
fun IconBadge(icon: ImageVector, tint: Color = VpnColors.textSecondary, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).glassPlate(RoundedCornerShape(12.dp)).plainClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(18.dp), tint = tint) }
}

/** Confines [o] to the travel rectangle `±[halfX]`×`±[halfY]` on each axis. */
private fun clamp(halfX: Float, halfY: Float, o: Offset) =
    Offset(o.x.coerceIn(-halfX, halfX), o.y.coerceIn(-halfY, halfY))
