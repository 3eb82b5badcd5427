package org.mibetec.mibetec.data

import androidx.compose.ui.graphics.Color

/** One accent colour set: a solid fill, the content colour on it, a text colour and a soft background. */
data class Accent(val solid: Color, val onSolid: Color, val text: Color, val soft: Color)
