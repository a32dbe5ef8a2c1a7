package com.brisavio.desktop.ui.components

import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.Density

// Flag painters by country code, loaded from the bundled SVG resources.
// A missing resource is not remembered, so it is looked up again next time.
internal object FlagCache {
    private val cache = HashMap<String, Painter?>()

    fun painter(code: String, density: Density): Painter? {
        // A cached painter is reused even when density differs from the one it was first loaded
        // with.
        cache[code]?.let { return it }
        // Flag resources are looked up as /flags/<code>.svg.
        val painter = FlagCache::class.java.getResourceAsStream("/flags/$code.svg")?.use {
            loadSvgPainter(it, density)
        }
        cache[code] = painter
        return painter
    }
}
