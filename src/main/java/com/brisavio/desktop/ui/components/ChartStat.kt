/*
 * ChartStat lays out three equal-width stat cards for download speed, upload speed and traffic,
 * each with its own history and tint. StatCard stacks an icon, a value and a label on a glass
 * plate and paints a sparkline behind that content. The draw lambda is remembered with history,
 * tint and showGraph as keys, so it is rebuilt only when one of them changes. drawSparkline scales
 * the history between its own minimum and maximum and draws it as a line with a faint fill in the
 * lower part of the card.
 */
package com.brisavio.desktop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brisavio.desktop.core.tr
import com.brisavio.desktop.ui.theme.LifterDownIcon
import com.brisavio.desktop.ui.theme.LifterUpIcon
import com.brisavio.desktop.ui.theme.TrafficPlatesIcon
import com.brisavio.desktop.ui.theme.VpnColors
import com.brisavio.desktop.ui.theme.font

/** Three real-time stat cards. `showGraphs=false` hides sparklines —
 *  values still update. drawBehind-cached so flipping it re-runs draw only, no relayout. */
@Composable
fun ChartStat(
    downSpeed: String, upSpeed: String, traffic: String,
    downHistory: List<Double>, upHistory: List<Double>, trafficHistory: List<Double>,
    showGraphs: Boolean,
    modifier: Modifier = Modifier,
) {
    // Each card takes weight 1f, so the row's width, less the two 10dp gaps, is split into equal
    // thirds.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        StatCard(
            modifier = Modifier.weight(1f),
            icon = { LifterDownIcon(VpnColors.green, it) }, tint = VpnColors.green, label = tr("DOWNLOAD"), value = downSpeed,
            history = downHistory, showGraph = showGraphs,
        )
        StatCard(
            modifier = Modifier.weight(1f),
            icon = { LifterUpIcon(VpnColors.upload, it) }, tint = VpnColors.upload, label = tr("UPLOAD"), value = upSpeed,
            history = upHistory, showGraph = showGraphs,
        )
        StatCard(
            modifier = Modifier.weight(1f),
            icon = { TrafficPlatesIcon(VpnColors.traffic, it) }, tint = VpnColors.traffic, label = tr("Traffic"), value = traffic,
            history = trafficHistory, showGraph = showGraphs,
        )
    }
}

@Composable
private fun StatCard(
    tint: Color, label: String, value: String,
    history: List<Double>, showGraph: Boolean,
    modifier: Modifier,
    icon: @Composable (Modifier) -> Unit,
) {
    val sparkline: DrawScope.() -> Unit = remember(history, tint, showGraph) {
        { if (showGraph) drawSparkline(history, tint) }
    }
    Column(
        modifier = modifier.glassPlate(RoundedCornerShape(16.dp))
            .drawBehind(sparkline)
            .padding(horizontal = 8.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        icon(Modifier.size(22.dp))
        Text(value, color = VpnColors.textPrimary, style = font(16, FontWeight.Bold),
            textAlign = TextAlign.Center, maxLines = 1)
        Text(label, color = VpnColors.textSecondary, style = font(size = 10, tracking = 1.sp), maxLines = 1)
    }
}

/** Filled + stroked sparkline across the lower portion of the card. */
private fun DrawScope.drawSparkline(history: List<Double>, color: Color) {
    // With fewer than two points there is no line to draw, and xStep would divide by zero.
    if (history.size < 2) return
    val maxV = history.max()
    val minV = history.min()
    // The range has a floor of 1.0. A flat history such as [5, 5, 5] gives 0 for every point, so
    // each one lands on the card's bottom edge. Spreads smaller than 1 are not stretched to full
    // height.
    val range = (maxV - minV).coerceAtLeast(1.0)
    val baseHeight = size.height * 0.45f   // graph occupies the bottom 55% of the card
    val usableH = size.height - baseHeight
    val xStep = size.width / (history.size - 1)
    val path = Path()
    history.forEachIndexed { i, v ->
        val x = i * xStep
        // Example: with a height of 100, baseHeight is 45 and usableH is 55. For min 0 and max 10,
        // v=10 maps to y=45 and v=0 maps to y=100.
        val y = baseHeight + (usableH - ((v - minV) / range).toFloat() * usableH)
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // The last point's x equals size.width. Closing the shape via the bottom corners fills the
    // area under the line.
    val fill = Path().apply {
        addPath(path); lineTo(size.width, size.height); lineTo(0f, size.height); close()
    }
    // The fill is drawn first, so the stroke stays visible on top of it.
    drawPath(fill, color.copy(alpha = 0.12f))
    drawPath(path, color.copy(alpha = 0.55f), style = Stroke(width = 2.dp.toPx()))
}
