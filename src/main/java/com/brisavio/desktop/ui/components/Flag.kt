/*
 * Draws a small rounded flag for a country code, with its painter from FlagCache, and draws
 * nothing when no painter loads.
 */
package com.brisavio.desktop.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
fun FlagImage(
    countryCode: String,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // Keyed only on the code, so a density change keeps the old painter; a null painter returns
    // before Image.
    val painter = remember(countryCode) {
        // Lowercasing makes "US" and "us" share one cache entry and resource.
        FlagCache.painter(countryCode.lowercase(), density)
    } ?: return
    Image(
        painter = painter,
        contentDescription = countryCode,
        modifier = modifier
            .size(width = 13.dp, height = 9.75.dp)
            .clip(RoundedCornerShape(1.5.dp)),
        contentScale = ContentScale.Crop,
    )
}
