/*
 * Maps a time inside the scene to its active timeline beat, and from that beat works out the
 * revealed points, tip visibility, highlighted point, caption and cue id. All such queries go
 * through activeTimelineBeat, so they agree for any given time.
 */
package org.mibetec.mibetec.data

/** One timed segment of a video, with its beats and optional checkpoint. */
data class VideoScene(
    val index: Int,
    val kicker: String,
    val title: String,
    val beats: List<String>,
    val tip: String? = null,
    val codeSnippet: String? = null,
    val keywords: List<String> = emptyList(),
    val timelineBeats: List<VideoBeat> = emptyList(),
    val durationSec: Float,
    val startSec: Float,
    val checkpoint: VideoCheckpoint? = null,
) {
    /**
     * Uses the same clock as startSec; for example, start 12 and duration 8 give 20.
     */
    val endSec: Float get() = startSec + durationSec

    fun activeTimelineBeat(elapsedInScene: Float): VideoBeat? {
        if (timelineBeats.isEmpty()) return null
        val t = elapsedInScene.coerceIn(0f, durationSec)
        // The first beat ending after t wins, so beats must be ordered by end time; at t equal to
        // the scene duration, the last beat is returned.
        return timelineBeats.firstOrNull { t < it.endInSceneSec } ?: timelineBeats.last()
    }

    fun activeTimelineBeatIndex(elapsedInScene: Float): Int {
        if (timelineBeats.isEmpty()) return 0
        val t = elapsedInScene.coerceIn(0f, durationSec)
        val idx = timelineBeats.indexOfFirst { t < it.endInSceneSec }
        return if (idx >= 0) idx else timelineBeats.lastIndex
    }

    fun revealedBeatCount(elapsedInScene: Float): Int {
        // With no timeline beats, all text beats are shown at once.
        val active = activeTimelineBeat(elapsedInScene) ?: return beats.size
        return when (active.kind) {
            VideoBeatKind.INTRO -> 0
            // A pointIndex of 5 with 3 beats shows 3; a negative index still shows 1.
            VideoBeatKind.POINT -> (active.pointIndex + 1).coerceIn(1, beats.size)
            VideoBeatKind.TIP -> beats.size
        }
    }

    fun tipRevealed(elapsedInScene: Float): Boolean {
        val active = activeTimelineBeat(elapsedInScene)
        return active?.kind == VideoBeatKind.TIP && !tip.isNullOrBlank()
    }

    fun activeBeatIndex(elapsedInScene: Float): Int {
        val active = activeTimelineBeat(elapsedInScene) ?: return -1
        return if (active.kind == VideoBeatKind.POINT) active.pointIndex else -1
    }

    fun activeCaption(elapsedInScene: Float): String =
        activeTimelineBeat(elapsedInScene)?.text?.takeIf { it.isNotBlank() }
            ?: title.ifBlank { beats.firstOrNull().orEmpty() }

    /**
     * With no timeline beats, scene 2 yields s2_intro.
     */
    fun cueId(elapsedInScene: Float): String =
        activeTimelineBeat(elapsedInScene)?.id ?: "s${index}_intro"
}
