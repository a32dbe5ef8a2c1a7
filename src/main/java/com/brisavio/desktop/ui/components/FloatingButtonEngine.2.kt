package com.brisavio.desktop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset

/**
 * Offset trong ±[halfRange], trôi mượt bằng [FloatingButtonEngine] + vòng lặp
 * frame `withFrameNanos`.
 *
 * Khi [enabled] = false coroutine bị hủy và trả về [start] (nút đứng yên ở vị trí gốc).
 */
@Composable
fun rememberFlyingOffset(
  enabled: Boolean,
  halfRange: Offset,
  start: Offset,
): Offset {
  val engine = remember { FloatingButtonEngine() }
  var offset by remember { mutableStateOf(start) }
  // The loop reads the latest range without restarting the effect.
  val range by rememberUpdatedState(halfRange)

  LaunchedEffect(enabled) {
    if (!enabled) return@LaunchedEffect
    engine.start(start)
    var last = 0L
    while (true) {
      val now = withFrameNanos { it }
      // The first frame has no previous time, so it only records the timestamp.
      if (last != 0L) {
        // Cap the step at 0.05 s so a long pause between frames, such as a hidden window, moves
        // the button by at most 50 ms of motion rather than jumping.
        val dt = ((now - last) / 1_000_000_000f).coerceAtMost(0.05f)
        engine.step(dt, range.x, range.y)
        offset = engine.position
      }
      last = now
    }
  }
  return if (enabled) offset else start
}
