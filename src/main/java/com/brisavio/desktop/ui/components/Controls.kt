/*
 * Provides small Compose controls for the desktop UI that keep no value of their own: callers pass
 * the current value and get changes back through onCheckedChange, onValueChange, onSubmit or
 * onClick. Hover and focus, which callers do not pass, are read from a remembered
 * MutableInteractionSource and drive colour or size animations. Colours come from VpnColors and
 * text styles from font, so the controls follow the theme. No clickable control here draws a
 * ripple indication.
 */
package com.brisavio.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brisavio.desktop.ui.theme.VpnColors
import com.brisavio.desktop.ui.theme.font

/** A clickable with no ripple. */
internal fun Modifier.plainClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    clickable(enabled = enabled, interactionSource = null, indication = null, onClick = onClick)

/** Pill toggle with 200ms colour/thumb transitions. */
@Composable
internal fun AppSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, enabled: Boolean = true) {
    // All four values animate over the same 200ms tween, so track colour, thumb colour, thumb size
    // and thumb position move together.
    val track by animateColorAsState(
        if (checked) VpnColors.accent else VpnColors.border, tween(200), label = "track",
    )
    val thumb by animateColorAsState(
        if (checked) Color.Black else VpnColors.textSecondary, tween(200), label = "thumb",
    )
    val thumbSize by animateDpAsState(if (checked) 24.dp else 16.dp, tween(200), label = "thumbSize")
    // The geometry inside the 52x32 track works out as follows. When checked, a 24dp thumb at
    // offset 24 spans 24 to 48, leaving a 4dp gap at the right end and 4dp above and below. When
    // unchecked, a 16dp thumb at offset 8 spans 8 to 24, with 8dp above and below.
    val inset by animateDpAsState(if (checked) 24.dp else 8.dp, tween(200), label = "inset")
    // Clicking only reports !checked to the caller. The thumb moves only after the caller passes
    // the new checked value back in. When disabled, the switch is drawn at half alpha and
    // plainClickable ignores clicks.
    Box(
        Modifier.size(52.dp, 32.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .background(track, CircleShape)
            .plainClickable(enabled) { onCheckedChange(!checked) },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The offset is applied before size, so inset is the distance from the track's left edge
        // to the thumb's left edge. CenterStart centres the thumb vertically.
        Box(Modifier.offset(x = inset).size(thumbSize).background(thumb, CircleShape))
    }
}

/**
 * Compact filled action button: hover turns it slightly lighter,
 * and [busy] overlays a spinner in place while the label stays for layout stability.
 */
@Composable
internal fun FilledButton(
    text: String,
    background: Color,
    foreground: Color,
    modifier: Modifier = Modifier,
    corner: Dp = 10.dp,
    weight: FontWeight? = FontWeight.SemiBold,
    size: Int = 13,
    padH: Dp = 14.dp,
    padV: Dp = 7.dp,
    enabled: Boolean = true,
    leading: ImageVector? = null,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    // The same source is given to hoverable and to clickable, so hover events from either reach
    // collectIsHoveredAsState.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()

    // The hover tint applies only while enabled. The background is added before padding, so the
    // coloured shape includes the padding.
    Row(
        modifier
            .background(
                if (hovered && enabled) lerpLight(background) else background,
                RoundedCornerShape(corner),
            )
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = padH, vertical = padV),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The label is made invisible with alpha 0 rather than removed, so it is still
            // measured and the button keeps its width when busy toggles.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.alpha(if (busy) 0f else 1f),
            ) {
                leading?.let {
                    // The icon is sized from the font size, for example the default 13 gives 16dp.
                    // The spinner uses the same formula so it fills the same space.
                    Icon(it, contentDescription = null, modifier = Modifier.size((size + 3).dp), tint = foreground)
                    Spacer(Modifier.width(6.dp))
                }
                // A null weight falls back to FontWeight.Normal.
                Text(text, color = foreground, style = font(size, weight ?: FontWeight.Normal))
            }
            if (busy) {
                // The spinner sits in the centring Box on top of the hidden label row.
                CircularProgressIndicator(
                    Modifier.size((size + 3).dp),
                    color = foreground,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}

/**
 * This blends the colour toward white by 4% when its alpha is below 0.5 and by 8% otherwise. Alpha
 * is blended too, so a 0.3 alpha becomes 0.3 + 0.7 × 0.04 = 0.328.
 */
private fun lerpLight(c: Color) =
    lerp(c, Color.White, if (c.alpha < 0.5f) 0.04f else 0.08f)

/** Plain text button with colored text. */
@Composable
internal fun TextAction(text: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
    // padding comes after plainClickable, so the 4dp/2dp padding enlarges the clickable area
    // around the text.
    Text(
        text,
        color = color,
        style = font(14),
        modifier = Modifier.plainClickable(enabled, onClick).padding(horizontal = 4.dp, vertical = 2.dp),
    )
}

/**
 * Rounded input box with a 1dp border that takes the accent colour while focused
 * and the danger colour on error; [trailing] is placed after the text field.
 */
@Composable
internal fun FieldBox(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    background: Color = VpnColors.surface,
    focusRequester: FocusRequester? = null,
    singleLine: Boolean = true,
    textStyle: TextStyle = font(15),
    placeholderStyle: TextStyle = textStyle,
    onSubmit: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Error outranks focus: a focused field with isError set shows the danger border.
    val border by animateColorAsState(
        when {
            isError -> VpnColors.danger
            focused -> VpnColors.accent.copy(alpha = 0.6f)
            else -> VpnColors.border
        },
        tween(150),
        label = "fieldBorder",
    )
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier
            .fillMaxWidth()
            .background(background, shape)
            .border(1.dp, border, shape)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted Box takes all width left over after trailing is measured, so trailing
        // content stays at its natural size on the right.
        Box(Modifier.weight(1f)) {
            // The placeholder and the text field overlap in the same Box. The placeholder is shown
            // only while value is empty and stays on a single line with an ellipsis.
            if (value.isEmpty()) {
                Text(
                    placeholder,
                    color = VpnColors.textSecondary,
                    style = placeholderStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = singleLine,
                textStyle = textStyle.copy(color = VpnColors.textPrimary),
                cursorBrush = SolidColor(VpnColors.accent),
                interactionSource = interaction,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                    .onPreviewKeyEvent { e ->
                        if (onSubmit != null && e.type == KeyEventType.KeyDown &&
                            (e.key == Key.Enter || e.key == Key.NumPadEnter)
                        ) {
                            onSubmit(); true
                        } else {
                            false
                        }
                    },
            )
        }
        trailing()
    }
}

/** Icon button with a 28 dp hit area and no ripple. */
@Composable
internal fun GlyphButton(
    icon: ImageVector,
    tint: Color,
    size: Dp = 20.dp,
    description: String? = null,
    onClick: () -> Unit,
) {
    // The 28dp box is the hit area whatever icon size is passed, so the default 20dp icon has 4dp
    // of clickable margin on each side.
    Box(
        Modifier.size(28.dp).plainClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(size), tint = tint)
    }
}

/**
 * Centres its content in a Box. The caller must supply the modifier, since it has no default.
 */
@Composable
internal fun Centered(modifier: Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier, contentAlignment = Alignment.Center, content = content)
}
