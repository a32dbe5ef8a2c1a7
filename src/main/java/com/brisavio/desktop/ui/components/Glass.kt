package com.brisavio.desktop.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.brisavio.desktop.ui.theme.VpnColors
import kotlin.math.roundToInt

val LocalHero = staticCompositionLocalOf<HeroContext?> { null }

// Draw `image` COVERING `canvas` (scaled uniformly, never stretched, centered horizontally),
// shifted by `origin` (the element's window position) so contiguous elements share one
// continuous image.
fun DrawScope.drawHeroImage(
    image: ImageBitmap,
    canvas: Rect,
    origin: Offset,
    alpha: Float = 1f,
) {
    // An empty canvas or transparent draw is skipped before scaling.
    if (canvas.width <= 0f || canvas.height <= 0f || alpha <= 0f) return
    // Taking the larger ratio makes the image cover the canvas, with overflow cropped. For canvas
    // 400x300 and image 800x400, scale is 0.75, giving 600x300 and x = -100.
    val scale = maxOf(canvas.width / image.width, canvas.height / image.height)
    val w = image.width * scale
    val h = image.height * scale
    val x = canvas.left + (canvas.width - w) / 2f - origin.x
    // Puts the image's vertical midpoint on the canvas bottom, clamped so it still covers the
    // canvas. With canvas 400x300 and image 400x800, scale is 1, h is 800, and 300-400 gives y =
    // -100 within [-500, 0].
    val y = canvas.top + (canvas.height - h / 2f).coerceIn(canvas.height - h, 0f) - origin.y
    drawImage(
        image = image,
        dstOffset = IntOffset(x.roundToInt(), y.roundToInt()),
        dstSize = IntSize(w.roundToInt(), h.roundToInt()),
        alpha = alpha,
        filterQuality = FilterQuality.Medium,
    )
}

// The hero art (disabled ↔ enabled, crossfaded by `connected`), sized to the glass image
// canvas and shifted so it lines up globally. Used for BOTH backdrops: the frosted plates
// pass the soft twin, the panel background passes the sharp original.
fun DrawScope.drawHeroArt(hero: HeroContext, origin: Offset, blurred: Boolean) {
    val pick = if (blurred) HeroArt::blurred else HeroArt::sharp
    val canvas = hero.canvas.value
    val c = hero.connected.value
    // Disabled art is drawn opaque underneath and enabled art fades in over it, so a fully settled
    // state draws one image only.
    if (c < 1f) {
        drawHeroImage(pick(hero.theme.backgroundDisable), canvas, origin)
    }
    if (c > 0f) {
        drawHeroImage(pick(hero.theme.backgroundEnable), canvas, origin, alpha = c)
    }
}

// Glass plate behind a surface:
// - with hero art present and blur enabled: composite the blurred hero, drawn with one
//   shared global `origin`, BEHIND a scrim of `tint` at `tintAlpha`, clipped to `shape`.
// - art OFF (`LocalHero` null) or blur OFF (`blurEnabled` false): flat theme-surface
//   plate at FULL alpha.
// - hairline border in both cases when `border` is set.
fun Modifier.glassPlate(
    shape: Shape,
    tint: Color = VpnColors.surface,
    tintAlpha: Float = 0.25f,
    border: Boolean = true,
    borderColor: Color = VpnColors.border,
): Modifier = composed {
    val hero = LocalHero.current
    // This stays Zero until the first layout pass, and each later position change redraws the
    // plate at the new offset.
    var origin by remember { mutableStateOf(Offset.Zero) }
    this
        .onGloballyPositioned { origin = it.positionInWindow() }
        .drawBehind {
            val outline = shape.createOutline(size, layoutDirection, this)
            val path = Path().apply { addOutline(outline) }

            if (hero != null && hero.blurEnabled) {
                // The clip keeps the full-size art and scrim inside the shape.
                clipPath(path, ClipOp.Intersect) {
                    drawHeroArt(hero, origin, blurred = true)
                    drawRect(tint.copy(alpha = tintAlpha))
                }
            } else {
                // The fallback ignores `tint` and `tintAlpha`.
                drawPath(path, VpnColors.surface)
            }

            // The border is drawn last so it sits over the fill.
            if (border) drawOutlineStroke(outline, borderColor)
        }
}

fun DrawScope.drawOutlineStroke(outline: Outline, color: Color) {
    val strokePx = 1.dp.toPx()
    drawPath(Path().apply { addOutline(outline) }, color, style = Stroke(width = strokePx))
}

// One shared hero behind the whole panel: fills with the `background` token, then, when
// hero art is present, draws the SHARP crossfaded art on top — the same image the
// frosted plates blur.
fun Modifier.heroBackground(): Modifier = composed {
    val hero = LocalHero.current
    var origin by remember { mutableStateOf(Offset.Zero) }
    this
        .onGloballyPositioned { origin = it.positionInWindow() }
        .drawBehind {
            // The fill shows wherever no hero art is drawn.
            drawRect(VpnColors.background)
            hero?.let { drawHeroArt(it, origin, blurred = false) }
        }
}
