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
import kotlin.math.abs
import kotlin.math.hypot

// Bouncing motion for the floating button. Each step advances by the given
// delta time (dt) inside walls at ±halfX / ±halfY around the center.
class FloatingButtonEngine {
    var position = Offset.Zero
        private set
    private var velocity = Offset.Zero

    // Places the button at `at` with the fixed initial velocity.
    fun start(at: Offset) {
        position = at
        // Speed is about 207.5, inside [MIN_SPEED, MAX_SPEED].
        velocity = Offset(INITIAL_SPEED, 119f)
    }

    // One frame over `dt` seconds: the speed is kept within
    // [MIN_SPEED, MAX_SPEED], then the position moves and bounces off the walls.
    fun step(dt: Float, halfX: Float, halfY: Float) {
        // Non-positive time or bounds leave the state untouched.
        if (dt <= 0f || halfX <= 0f || halfY <= 0f) return
        var vel = velocity
        val speed = hypot(vel.x, vel.y)
        vel = when {
            // Speed 650 is scaled by 0.8 down to 520.
            speed > MAX_SPEED -> vel * (MAX_SPEED / speed)
            // A zero velocity is left alone, so a stopped button stays stopped.
            speed > 0.0001f && speed < MIN_SPEED -> vel * (MIN_SPEED / speed)
            else -> vel
        }
        var nx = position.x + vel.x * dt
        var ny = position.y + vel.y * dt
        var vx = vel.x
        var vy = vel.y
        // abs() sets the sign to point inward, so a button already past the wall cannot stick
        // there.
        if (nx <= -halfX) {
            nx = -halfX
            vx = abs(vx) * RESTITUTION
        } else if (nx >= halfX) {
            nx = halfX
            vx = -abs(vx) * RESTITUTION
        }
        if (ny <= -halfY) {
            ny = -halfY
            vy = abs(vy) * RESTITUTION
        } else if (ny >= halfY) {
            ny = halfY
            vy = -abs(vy) * RESTITUTION
        }
        velocity = Offset(vx, vy)
        position = Offset(nx, ny)
    }

    private companion object {
        const val INITIAL_SPEED = 170f
        const val MIN_SPEED = 90f
        const val MAX_SPEED = 520f
        const val RESTITUTION = 0.9f // wall bounces lose 10% of speed
    }
}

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
