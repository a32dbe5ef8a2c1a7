/*
 * Draws a shield filled by connection state, outlined in near-black, with a check mark only when
 * connected; every coordinate is a fraction of the draw size, so it scales from its 32×32
 * intrinsic size.
 */
package com.brisavio.desktop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter

import com.brisavio.desktop.ui.ConnectionState

/** Shield tinted by connection state. */
internal class ShieldIcon(private val state: ConnectionState) : Painter() {
    override val intrinsicSize = Size(32f, 32f)
    override fun DrawScope.onDraw() {
        val w = size.width; val h = size.height
        val shield = Path().apply {
            moveTo(w * 0.5f, h * 0.06f)
            lineTo(w * 0.86f, h * 0.20f)
            // Right edge curves down to the bottom tip at (0.5w, 0.95h); the next curve mirrors it
            // back up the left side.
            cubicTo(w * 0.86f, h * 0.58f, w * 0.72f, h * 0.82f, w * 0.5f, h * 0.95f)
            cubicTo(w * 0.28f, h * 0.82f, w * 0.14f, h * 0.58f, w * 0.14f, h * 0.20f)
            close()
        }
        // Exhaustive when, so a new ConnectionState value needs its own colour here.
        val fill = when (state) {
            ConnectionState.CONNECTED -> Color(0xFFA6FF00)
            ConnectionState.CONNECTING -> Color(0xFFFFCC00)
            ConnectionState.DISCONNECTED -> Color(0xFF8A8F98)
        }
        drawPath(shield, fill)
        // Outline width scales with width: 0.07 × 32 gives 2.24 px.
        drawPath(shield, Color(0xFF0A0B0A), style = Stroke(width = w * 0.07f))
        if (state == ConnectionState.CONNECTED) {
            val check = Path().apply {
                moveTo(w * 0.33f, h * 0.50f)
                lineTo(w * 0.46f, h * 0.63f)
                lineTo(w * 0.68f, h * 0.38f)
            }
            drawPath(check, Color(0xFF0A0B0A), style = Stroke(width = w * 0.09f))
        }
    }
}
