/*
 * Holds an interactive video as an ordered list of scenes and derives values from them: total
 * duration, checkpoint count and a hash of the narration text. applyingTimeline returns a copy
 * whose scene and beat timings come from an audio timeline. sceneAt maps a playback time back to a
 * scene index and an offset inside that scene. The derived values are computed per instance, so
 * each copy gets fresh totals.
 */
package org.mibetec.mibetec.data

import java.security.MessageDigest

data class InteractiveVideo(
    val id: String,
    val title: String,
    val subtitle: String,
    val subjectKey: String,
    val subjectLabel: String,
    val theme: VideoVisualTheme,
    val scenes: List<VideoScene>,
    val targetPage: String? = null,
    val isBook: Boolean = false,
    /** Whether the video is free. */
    val isFree: Boolean = true
) {
    /**
     * Sum of the scene durations, floored at 1 second so that an empty scene list still gives a
     * positive total.
     */
    val totalDurationSec: Float = scenes.sumOf { it.durationSec.toDouble() }.toFloat().coerceAtLeast(1f)
    val formattedDuration: String get() = formatVideoTime(totalDurationSec)
    val checkpointCount: Int = scenes.count { it.checkpoint != null }

    /**
     * Stable fingerprint of every beat's spoken text (`VideoBeat.text`) in scene order.
     * Title and subtitle are not part of it.
     */
    val audioKey: String by lazy {
        // A v1 prefix comes first, then beats are joined by newlines and scenes by a --- line.
        // Only the text is hashed, so retiming through applyingTimeline keeps the same key.
        val narrationSignature = buildString {
            append("v1")
            append('\n')
            scenes.forEachIndexed { sceneIndex, scene ->
                if (sceneIndex != 0) append("\n---\n")
                scene.timelineBeats.forEachIndexed { beatIndex, beat ->
                    if (beatIndex != 0) append('\n')
                    append(beat.text.trim())
                }
            }
        }
        // The SHA-256 hex digest is cut to its first 24 characters.
        MessageDigest.getInstance("SHA-256")
            .digest(narrationSignature.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
            .take(24)
    }

    /**
     * Scenes are matched by index and beats by id, and anything without a timing entry is kept as
     * it is. Durations are floored: a scene timed from 3.0 to 3.2 becomes 0.5 seconds long, and a
     * beat lasts at least 0.25 seconds.
     */
    fun applyingTimeline(timeline: VideoAudioTimeline): InteractiveVideo {
        val sceneTimings = timeline.scenes.associateBy { it.index }
        val patchedScenes = scenes.map { scene ->
            val sceneTiming = sceneTimings[scene.index] ?: return@map scene
            val duration = (sceneTiming.endSec - sceneTiming.startSec).coerceAtLeast(0.5f)
            val beatTimings = sceneTiming.beats.associateBy { it.id }
            scene.copy(
                startSec = sceneTiming.startSec.coerceAtLeast(0f),
                durationSec = duration,
                timelineBeats = scene.timelineBeats.map { beat ->
                    val beatTiming = beatTimings[beat.id] ?: return@map beat
                    beat.copy(
                        startInSceneSec = beatTiming.startInSceneSec.coerceAtLeast(0f),
                        durationSec = (beatTiming.endInSceneSec - beatTiming.startInSceneSec)
                            .coerceAtLeast(0.25f)
                    )
                }
            )
        }
        return copy(scenes = patchedScenes)
    }

    fun sceneAt(timeSec: Float): Pair<Int, Float> {
        if (scenes.isEmpty()) return 0 to 0f
        val clamped = timeSec.coerceIn(0f, totalDurationSec)
        // Takes the first scene that ends after the clamped time, or else the last scene. With
        // scenes starting at 0 and 10 and ending at 10 and 15, time 12 gives the second scene with
        // an offset of 2.
        val scene = scenes.firstOrNull { clamped < it.endSec || it.index == scenes.lastIndex }
            ?: return scenes.last().let { it.index to it.durationSec }
        return scene.index to (clamped - scene.startSec).coerceIn(0f, scene.durationSec)
    }
}
