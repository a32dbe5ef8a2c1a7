/*
 * Draws a round connect control from three layers stacked in one Box. The first layer is a canvas
 * with a pulsing halo and a ring, which becomes a spinning arc while connecting. The second is a
 * glass disc holding the icon, the status text and the duration. The third is a blurred bloom ring
 * drawn on top. All motion comes from one frame-clock value t, which pulse, glow and rotation turn
 * into scale, alpha and angle. Both the color and the icon check isConnected before isConnecting,
 * so the connected look wins when both flags are true.
 */
package com.brisavio.desktop.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.brisavio.desktop.core.tr
import com.brisavio.desktop.ui.theme.VpnColors
import com.brisavio.desktop.ui.theme.font

/**
 * The halo canvas is 220 + 2·44 = 308 dp, so its half-size is 154 dp. The largest halo radius is
 * 100 dp · 1.15 + 14 dp = 129 dp, which stays inside that half-size.
 */
private const val GLOW_PAD = 44    // запас вокруг шкалы под подложку свечения
/**
 * The bloom canvas is (92 + 56)·2 = 296 dp, a half-size of 148 dp. The ring's outer edge is 92 +
 * 14 = 106 dp, about 122 dp at pulse 1.15, and the 22 dp blur takes it to roughly 144 dp, still
 * inside.
 */
private const val BLOOM_PAD = 56   // запас вокруг bloom‑кольца под размытие
private const val BLOOM_BLUR = 22

@Composable
fun ConnectButton(
    isConnected: Boolean,
    isConnecting: Boolean,
    enabled: Boolean,
    duration: String,
    onTap: () -> Unit,
    tappable: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // t is read only inside draw and graphicsLayer lambdas, so each new frame time reaches the
    // drawing without rebuilding the button's layout.
    val t by rememberFrameTime()

    // The connecting color keeps 25% alpha. Every halo alpha below multiplies color.alpha, so the
    // connecting glow is dimmed by the same factor.
    val color = when {
        isConnected -> VpnColors.accent
        isConnecting -> VpnColors.accent.copy(alpha = 0.25f)
        else -> VpnColors.disconnected
    }
    // The connected state breathes slowly, with a 5 s scale cycle and a 6 s glow cycle. The other
    // states use 2 s and 2.4 s.
    val pulsePeriod = if (isConnected) 5.0 else 2.0
    val glowPeriod = if (isConnected) 6.0 else 2.4

    Box(modifier = modifier.size(220.dp), contentAlignment = Alignment.Center) {
        // Подложка свечения под шкалой и сама шкала: при подключении —
        // вращающаяся дуга, иначе — сплошное кольцо.
        Canvas(modifier = Modifier.requiredSize((220 + GLOW_PAD * 2).dp)) {
            // t is read once here, so pulse and glow in this frame use the same instant.
            val timeNow = t
            val stroke = 10.dp.toPx()
            // The radius is 110 − 10 = 100 dp. The stroke is centred on it, so the ring spans 95
            // to 105 dp.
            val ring = 110.dp.toPx() - stroke
            // pulse stays within 0.9 to 1.15, and glow stays within 0.15 to 0.40.
            val pulse = pulse(pulsePeriod, timeNow)
            val glow = glow(glowPeriod, timeNow)
            // These are filled discs. The outer one reaches 14 dp past the pulsing ring at full
            // glow alpha. The inner one, drawn over it at half that alpha, makes the centre
            // brighter.
            drawCircle(
                color = color.copy(alpha = color.alpha * glow),
                radius = ring * pulse + 14.dp.toPx(),
            )
            drawCircle(
                color = color.copy(alpha = color.alpha * glow * 0.5f),
                radius = ring * pulse + 7.dp.toPx(),
            )
            // A 90° arc whose start angle follows rotation, so it completes one turn every 1.8 s.
            if (isConnecting) {
                drawArc(
                    color = color,
                    startAngle = rotation(isConnecting, timeNow),
                    sweepAngle = 90f,
                    useCenter = false,
                    topLeft = Offset(center.x - ring, center.y - ring),
                    size = Size(ring * 2, ring * 2),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            } else {
                // When not connecting, the ring is a full static circle in the state color.
                drawCircle(
                    color = color,
                    radius = ring,
                    style = Stroke(width = stroke),
                )
            }
        }
        // Стеклянный шарик
        Box(
            modifier = Modifier
                .size(155.dp)
                .glassPlate(
                    shape = CircleShape,
                    tint = VpnColors.buttonInnerStart,
                    borderColor = Color.White.copy(alpha = 0.30f),
                )
                .clip(CircleShape)
                .then(
                    if (tappable) Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = enabled,
                        onClick = onTap,
                    ) else Modifier
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The duration line appears only when connected, so this column grows from two items
            // to three.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Иконка меняется с переходом fade. Вращение существует
                // ТОЛЬКО у Sync‑ветки: у check/power‑иконки rotationZ == 0
                // всегда.
                val icon = when {
                    isConnected -> Icons.Filled.CheckCircle
                    isConnecting -> Icons.Filled.Sync
                    else -> Icons.Filled.PowerSettingsNew
                }
                // Keyed on the ImageVector, so any state change cross-fades the old icon out and
                // the new one in.
                AnimatedContent(
                    targetState = icon,
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    label = "icon",
                ) { iconTarget ->
                    Icon(
                        imageVector = iconTarget,
                        contentDescription = null,
                        modifier = Modifier
                            .size(42.dp)
                            .graphicsLayer {
                                // While the Sync icon fades out after connecting ends,
                                // isConnecting is already false. rotation then returns 0, so the
                                // outgoing icon shows unrotated.
                                rotationZ = if (iconTarget == Icons.Filled.Sync) {
                                    rotation(isConnecting, t)
                                } else 0f
                            },
                        tint = color,
                    )
                }
                // The English state word is passed to tr as the lookup key and is never shown
                // directly.
                Text(
                    text = tr(
                        when {
                            isConnected -> "ACTIVE"
                            isConnecting -> "CONNECTING"
                            else -> "DISCONNECTED"
                        }
                    ),
                    color = color,
                    style = font(12, FontWeight.Bold),
                )
                if (isConnected) {
                    Text(text = duration, color = VpnColors.textSecondary, style = font(11))
                }
            }
        }
        // Bloom‑обводка шкалы: размытое кольцо, пульсирующее вместе
        // со шкалой.
        Canvas(
            modifier = Modifier
                .requiredSize(((92 + BLOOM_PAD) * 2).dp)
                .graphicsLayer {
                    // Unless changed, a graphics layer scales around its centre, so the bloom ring
                    // pulses in place with the same factor as the halo.
                    val timeNow = t
                    // When disconnected, the bloom is halved to an alpha range of 0.075 to 0.20.
                    val blurScale = if (isConnected || isConnecting) 1f else 0.5f
                    scaleX = pulse(pulsePeriod, timeNow)
                    scaleY = scaleX
                    alpha = glow(glowPeriod, timeNow) * blurScale
                    // TileMode.Decal treats pixels outside the layer as transparent. The blur
                    // therefore fades out at the edge instead of smearing the border, which is why
                    // BLOOM_PAD leaves room.
                    renderEffect = BlurEffect(
                        radiusX = BLOOM_BLUR.dp.toPx(),
                        radiusY = BLOOM_BLUR.dp.toPx(),
                        edgeTreatment = TileMode.Decal,
                    )
                }
        ) {
            // A 28 dp stroke centred on 92 dp covers 78 to 106 dp, which lies behind the 155 dp
            // glass disc's edge (77.5 dp).
            drawCircle(
                color = color,
                radius = 92.dp.toPx(),
                style = Stroke(width = 28.dp.toPx()),
            )
        }
    }
}

@Composable
private fun rememberFrameTime(): State<Double> {
    // nanoTime has an arbitrary origin. Only the differences between its values matter to the sine
    // and rotation phases.
    val state = remember { mutableDoubleStateOf(System.nanoTime() / 1e9) }
    // The Unit key starts the loop once, when the button enters composition. Leaving composition
    // cancels the coroutine, which is the loop's only exit.
    LaunchedEffect(Unit) {
        while (true) {
            // withFrameNanos suspends until the next frame, so the state changes at most once per
            // frame.
            withFrameNanos { state.value = System.nanoTime() / 1e9 }
        }
    }
    return state
}

private fun pulse(pulsePeriod: Double, t: Double): Float {
    // For sin = 1 this gives 0.9 + 0.25 = 1.15, for sin = −1 it gives 0.9, and for sin = 0 it
    // gives 1.025.
    return (0.9 + 0.25 * (0.5 + 0.5 * kotlin.math.sin(2 * Math.PI * t / pulsePeriod))).toFloat()
}

private fun glow(glowPeriod: Double, t: Double): Float {
    // This has the same shape as pulse, shifted down to a range of 0.15 to 0.40. For example, sin
    // = 0 gives 0.275.
    return (0.15 + 0.25 * (0.5 + 0.5 * kotlin.math.sin(2 * Math.PI * t / glowPeriod))).toFloat()
}

// Угол вращения индикатора подключения: полный оборот за 1.8 с.
private fun rotation(isConnecting: Boolean, t: Double): Float =
    if (isConnecting) (t / 1.8 % 1.0f * 360f).toFloat() else 0f
