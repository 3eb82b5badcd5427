/*
 * Formats seconds as minutes:seconds after rounding to whole seconds, so 125.6 becomes 2:06.
 */
package org.mibetec.mibetec.data

import kotlin.math.roundToInt

fun formatVideoTime(seconds: Float): String {
    val totalSeconds = seconds.roundToInt().coerceAtLeast(0)
    return "${totalSeconds / 60}:${(totalSeconds % 60).toString().padStart(2, '0')}"
}
