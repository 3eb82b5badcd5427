package org.mibetec.mibetec.data

/** One beat's sub-range within its scene. Beat [startInSceneSec] is relative to scene start. */
data class VideoBeatTiming(
    val id: String,
    val startInSceneSec: Float,
    val endInSceneSec: Float,
    val words: List<VideoWordCue>,
)
