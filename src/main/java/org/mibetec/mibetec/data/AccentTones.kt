/*
 * Builds a subject's accent colours from its hue for one tone. The light tone uses the study
 * sheet's paper and ink; the dark tone turns them around.
 */
package org.mibetec.mibetec.data

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

internal val lightTone = Tone(paper = 0xFFFAF1E9, surface = 0xFFFFFFFF, ink = 0xFF1D1A17, dark = false)
internal val darkTone = Tone(paper = 0xFF1D1A17, surface = 0xFF2B2724, ink = 0xFFFAF1E9, dark = true)

internal fun contrast(a: Color, b: Color): Float {
    val (hi, lo) = listOf(a.luminance(), b.luminance()).sortedDescending()
    return (hi + 0.05f) / (lo + 0.05f)
}

/** [hex] is 0xRRGGBB; text is the hue moved toward the ink until it reads on paper (4.5:1). */
internal fun accent(hex: Long, tone: Tone): Accent {
    val solid = Color(0xFF000000 or hex)
    val paper = Color(tone.paper)
    val ink = Color(tone.ink)
    val onSolid = if (contrast(Color.White, solid) >= contrast(Color.Black, solid)) Color.White else Color.Black
    var text = solid
    var step = 0
    while (contrast(text, paper) < 4.5f && step < 10) text = lerp(solid, ink, ++step / 10f)
    return Accent(solid, onSolid, text, lerp(paper, solid, if (tone.dark) 0.22f else 0.12f))
}
