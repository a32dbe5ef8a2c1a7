/*
 * Provides two popup menus for a Compose desktop UI: one opens at the pointer on a
 * secondary-button press, the other is driven by a caller-owned open flag. Both render the same
 * panel of separators and clickable rows. Each keeps a MutableTransitionState, so its Popup stays
 * composed while the fade-out runs and leaves composition only once the current and target states
 * are both false. Row clicks pass through MenuPanel, which closes the menu before running the
 * entry's own action.
 */
package com.brisavio.desktop.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.brisavio.desktop.ui.theme.VpnColors
import com.brisavio.desktop.ui.theme.font

/**
 * Fill drawn behind a row while the pointer hovers it; hover also turns that row's text white.
 */
private val MENU_HIGHLIGHT = Color(0xFF2A62D9)

/**
 * Custom right-click context menu backed by a Compose [Popup], opened at the
 * pointer position with a translucent dark style.
 *
 * [entries] is evaluated when the menu content is composed, so it can reflect
 * current state. The popup is kept composed just long enough to run the
 * dismiss fade, then removed.
 */
@Composable
fun ContextMenuArea(
    entries: () -> List<MenuEntry>,
    content: @Composable () -> Unit,
) {
    // Position of the last secondary press in the Box's local coordinates; null until the first
    // right-click, and never reset afterwards, so it keeps the last position while the menu is
    // closed.
    var anchor by remember { mutableStateOf<Offset?>(null) }
    // Starts hidden; setting targetState to true starts the fade-in, and currentState catches up
    // only when an animation finishes.
    val visible = remember { MutableTransitionState(false) }

    Box(
        Modifier.onPointerEvent(PointerEventType.Press) { event ->
            if (event.button == PointerButton.Secondary) {
                // Only the first pointer change is read. A second right-click while the menu is
                // open moves the anchor, so the popup reopens at the new spot.
                anchor = event.changes.first().position
                visible.targetState = true
            }
        }
    ) {
        content()
        val at = anchor
        // Testing currentState as well as targetState keeps the Popup composed during the 120 ms
        // fade-out after a dismiss; once the fade ends both are false and the Popup is removed.
        if (at != null && (visible.currentState || visible.targetState)) {
            // With no alignment given, the offset is measured from the popup's default anchor;
            // toInt truncates, so a press at (40.6, 12.9) places the menu at (40, 12).
            Popup(
                offset = IntOffset(at.x.toInt(), at.y.toInt()),
                onDismissRequest = { visible.targetState = false },
                properties = PopupProperties(focusable = true),
            ) {
                // entries() is called inside the animated content, so the list is rebuilt whenever
                // the panel recomposes.
                AnimatedVisibility(
                    visibleState = visible,
                    enter = fadeIn(tween(90)),
                    exit = fadeOut(tween(120)),
                ) { MenuPanel(entries()) { visible.targetState = false } }
            }
        }
    }
}

/**
 * Switcher-style menu: a floating panel anchored at the top end, 30dp down,
 * toggled by the bound [open] state.
 */
@Composable
fun DropdownMenuArea(
    open: Boolean,
    onDismiss: () -> Unit,
    entries: () -> List<MenuEntry>,
) {
    // Same visibility lag as in ContextMenuArea, but the caller owns the open flag.
    val visible = remember { MutableTransitionState(false) }
    // Written on every recomposition, so the caller's open value always wins; this menu closes
    // only when the caller flips open, typically from onDismiss.
    visible.targetState = open

    // Keeps the Popup alive through the exit fade after open turns false.
    if (visible.currentState || visible.targetState) {
        val density = LocalDensity.current
        // The 30dp drop is converted with the current density; at density 2 the panel sits 60 px
        // below the parent's top-end corner.
        Popup(
            alignment = Alignment.TopEnd,
            offset = IntOffset(0, with(density) { 30.dp.roundToPx() }),
            onDismissRequest = onDismiss,
            properties = PopupProperties(focusable = true),
        ) {
            AnimatedVisibility(
                visibleState = visible,
                enter = fadeIn(tween(90)),
                exit = fadeOut(tween(120)),
            ) { MenuPanel(entries(), onDismiss) }
        }
    }
}

@Composable
private fun MenuPanel(entries: List<MenuEntry>, dismiss: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // widthIn(min = 180dp) with IntrinsicSize.Max sizes the column to its widest row, but never
    // below 180dp, so full-width rows and separators span the whole panel.
    Column(
        modifier = Modifier
            .shadow(16.dp, shape)
            .background(Color(0xF22A2A2C), shape) // translucent dark panel
            .border(0.5.dp, Color.White.copy(alpha = 0.12f), shape)
            .padding(5.dp)
            .widthIn(min = 180.dp)
            .width(IntrinsicSize.Max),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        entries.forEach { entry ->
            when (entry) {
                is MenuEntry.Separator -> Box(
                    Modifier
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Color.White.copy(alpha = 0.12f)),
                )
                is MenuEntry.Item -> MenuRow(entry) {
                    // dismiss runs first, so the close fade has already started by the time the
                    // entry's action runs.
                    dismiss()
                    entry.onClick()
                }
            }
        }
    }
}

@Composable
private fun MenuRow(item: MenuEntry.Item, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Hover takes precedence, so a destructive row also turns white while hovered.
    val color = when {
        hovered -> Color.White
        item.destructive -> VpnColors.danger
        else -> Color.White.copy(alpha = 0.88f)
    }
    // background, hoverable and plainClickable come before padding, so the highlight and the hit
    // area both cover the padded row, not just the text.
    Text(
        text = item.title,
        color = color,
        style = font(13),
        modifier = Modifier
            .fillMaxWidth()
            .background(if (hovered) MENU_HIGHLIGHT else Color.Transparent, RoundedCornerShape(6.dp))
            .hoverable(source)
            .plainClickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
