/*
 * Holds one spoken beat, with its text, kind and time span inside its scene.
 */
package org.mibetec.mibetec.data

/**
 * One spoken beat within a scene.
 */
data class VideoBeat(
    val id: String,
    val text: String,
    val kind: VideoBeatKind,
    val pointIndex: Int = -1,
    val durationSec: Float,
    val startInSceneSec: Float,
) {
    /**
     * Derived on each access, e.g. start 2.0 plus duration 1.5 gives 3.5.
     */
    val endInSceneSec: Float get() = startInSceneSec + durationSec
}
