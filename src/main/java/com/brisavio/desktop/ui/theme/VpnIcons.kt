/*
 * Draws the app's icons on a Compose Canvas in a fixed square design space and fills every shape
 * with the caller's tint. Each composable wraps its drawing in inViewport, which scales design
 * units (24 or 240) to the canvas. The two lifter icons share the lifter helper and pass only the
 * pose values that differ. Plates, torso and legs stay fixed across both poses.
 */
package com.brisavio.desktop.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * App-specific vector icons drawn with paths/canvas.
 */

private fun DrawScope.inViewport(viewport: Float, block: DrawScope.() -> Unit) {
    // Scaling by the smaller side keeps the icon square, with its corner pinned at the top-left by
    // the Offset.Zero pivot. For example, a 48×32 canvas with viewport 24 gives a scale of 32/24 ≈
    // 1.33, so the icon fills 32×32 and leaves 16 px empty on the right.
    val scale = minOf(size.width, size.height) / viewport
    // Scale the square viewport to fit the canvas, then restore the canvas state and size.
    val canvas = drawContext.canvas
    val prevSize = drawContext.size
    // Saving before the transform and restoring in finally keeps later drawing in the same Canvas
    // unscaled, even if block throws.
    canvas.save()
    try {
        drawContext.transform.scale(scale, scale, Offset.Zero)
        block()
    } finally {
        canvas.restore()
        drawContext.size = prevSize
    }
}

/** Dumbbell mark. */
@Composable
fun DumbbellIcon(tint: Color, modifier: Modifier) {
    Canvas(modifier) {
        inViewport(24f) {
            drawRect(tint, Offset(2.5f, 9f), Size(2f, 6f))
            drawRect(tint, Offset(4.5f, 6.5f), Size(3.5f, 11f))
            drawRect(tint, Offset(8f, 10.85f), Size(8f, 2.3f))
            drawRect(tint, Offset(16f, 6.5f), Size(3.5f, 11f))
            drawRect(tint, Offset(19.5f, 9f), Size(2f, 6f))
        }
    }
}

/**
 * Plates sit at x 58 and 182 and the bar runs between those x values, so the bar always ends at
 * the plate centres. The head is a circle of radius 17. Only head, plate span, bar height and arms
 * vary between poses.
 */
private fun DrawScope.lifter(
    tint: Color, head: Offset, plateTop: Float, plateBottom: Float,
    bar: Float, arms: List<Pair<Offset, Offset>>,
) {
    drawCircle(tint, radius = 17f, center = head)
    // The round cap extends each plate by half its width, 9 units, past both ends. A span of
    // 76..108 therefore shows as roughly 67..117.
    val plate = Stroke(width = 18f, cap = StrokeCap.Round)
    listOf(58f, 182f).forEach { x ->
        drawPath(Path().apply { moveTo(x, plateTop); lineTo(x, plateBottom) }, tint, style = plate)
    }
    val body = Path().apply {
        moveTo(58f, bar); lineTo(182f, bar)                       // barbell bar
        // Each arm starts with its own moveTo, so the segments are not joined to the previous
        // stroke.
        arms.forEach { (a, b) -> moveTo(a.x, a.y); lineTo(b.x, b.y) } // arms
        moveTo(120f, 92f); lineTo(120f, 150f)                     // torso
        moveTo(120f, 150f); lineTo(100f, 208f)                    // legs
        moveTo(120f, 150f); lineTo(140f, 208f)
    }
    drawPath(body, tint, style = Stroke(width = 13f, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/** Lifter holding the barbell low, arms down. */
@Composable
fun LifterDownIcon(tint: Color, modifier: Modifier) {
    Canvas(modifier) {
        inViewport(240f) {
            // The bar at y 92 is the plate midpoint, (76+108)/2. The arms rise from the bar at x
            // 100 and 140 to shoulders at y 70, below the head.
            lifter(tint, head = Offset(120f, 52f), plateTop = 76f, plateBottom = 108f, bar = 92f,
                arms = listOf(Offset(100f, 92f) to Offset(112f, 70f), Offset(140f, 92f) to Offset(128f, 70f)))
        }
    }
}

/** Lifter pressing the barbell overhead. */
@Composable
fun LifterUpIcon(tint: Color, modifier: Modifier) {
    Canvas(modifier) {
        inViewport(240f) {
            // The bar at y 30 is the midpoint of 14..46. The hands grip it at y 32 and the arms
            // fall to y 92, where the torso starts.
            lifter(tint, head = Offset(120f, 74f), plateTop = 14f, plateBottom = 46f, bar = 30f,
                arms = listOf(Offset(96f, 32f) to Offset(110f, 92f), Offset(144f, 32f) to Offset(130f, 92f)))
        }
    }
}

/** Four stacked rounded plates. */
@Composable
fun TrafficPlatesIcon(tint: Color, modifier: Modifier) {
    Canvas(modifier) {
        inViewport(240f) {
            val radius = CornerRadius(13f)
            // Every plate is centred on x 120, for example 57+126/2. Rows step by 36 with a height
            // of 26, which leaves 10-unit gaps. A radius of 13 is half the height, so the ends are
            // fully rounded.
            drawRoundRect(tint, Offset(69f, 60f), Size(102f, 26f), radius)     // top
            drawRoundRect(tint, Offset(57f, 96f), Size(126f, 26f), radius)
            drawRoundRect(tint, Offset(69f, 132f), Size(102f, 26f), radius)
            drawRoundRect(tint, Offset(83f, 168f), Size(74f, 26f), radius)      // bottom
        }
    }
}

/** Two stacked server bays. */
@Composable
fun DnsIcon(tint: Color, modifier: Modifier) {
    Canvas(modifier) {
        inViewport(24f) {
            // EvenOdd so the indicator dots are punched out of the bay fill.
            val p = Path().apply {
                fillType = androidx.compose.ui.graphics.PathFillType.EvenOdd
                addRoundRect(androidx.compose.ui.geometry.RoundRect(
                    androidx.compose.ui.geometry.Rect(3f, 3f, 21f, 11f),
                    CornerRadius(1f)))
                addRoundRect(androidx.compose.ui.geometry.RoundRect(
                    androidx.compose.ui.geometry.Rect(3f, 13f, 21f, 21f),
                    CornerRadius(1f)))
                // Each dot lies wholly inside one bay, so it is covered twice and stays unfilled.
                addOval(androidx.compose.ui.geometry.Rect(5f, 5f, 9f, 9f))
                addOval(androidx.compose.ui.geometry.Rect(5f, 15f, 9f, 19f))
            }
            drawPath(p, tint)
        }
    }
}

/**
 * Panel icon — frame with a sidebar on the left.
 */
@Composable
fun SidebarIcon(tint: Color, modifier: Modifier) {
    Canvas(modifier) {
        inViewport(24f) {
            // The divider runs from 4.5 to 19.5, the frame's top and bottom edges. The tab rows
            // sit between the frame's left edge and the divider.
            val s = Stroke(width = 1.6f)
            // Outer frame.
            drawRoundRect(tint, Offset(2.5f, 4.5f), Size(19f, 15f),
                CornerRadius(3.2f), style = s)
            // Sidebar divider.
            drawLine(tint, Offset(9f, 4.5f), Offset(9f, 19.5f), strokeWidth = 1.6f)
            // Tab rows in the sidebar.
            listOf(8f, 10.6f, 13.2f).forEach { y ->
                drawLine(tint, Offset(4.6f, y), Offset(7f, y),
                    strokeWidth = 1.3f, cap = StrokeCap.Round)
            }
        }
    }
}
