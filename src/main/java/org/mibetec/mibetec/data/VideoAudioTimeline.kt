/*
 * Parses a timings JSON into scenes, beats and word cues, then answers how many characters of a
 * beat have been spoken at a given moment. parse builds the whole structure once and skips entries
 * that lack required fields. spokenCharIndex then finds the scene by index and the beat by id with
 * linear searches, and walks that beat's word cues in order. The total duration is never shorter
 * than the end of the last parsed scene, and never below one second.
 */
package org.mibetec.mibetec.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Timeline for a narrated video: scene index → start/end seconds plus per-beat sub-ranges
 * with word cues used for word-level highlight.
 */
data class VideoAudioTimeline(
    val durationSec: Float,
    val scenes: List<VideoSceneTiming>,
) {
    /**
     * How many characters of [beatId]'s text should be rendered at [elapsedInScene] seconds into
     * [sceneIndex]. Returns null when the scene, the beat or its word cues are missing.
     */
    fun spokenCharIndex(sceneIndex: Int, beatId: String, elapsedInScene: Float): Int? {
        val scene = scenes.firstOrNull { it.index == sceneIndex } ?: return null
        val beat = scene.beats.firstOrNull { it.id == beatId } ?: return null
        if (beat.words.isEmpty()) return null
        // Moves the clock 0.08 s ahead, so a word counts as spoken slightly before its cue; for
        // example, elapsed 1.95 already reaches a cue at 2.0.
        val localElapsed = elapsedInScene + 0.08f
        // Starts at 0, so the result is 0 before the first cue is reached rather than null.
        var lastEnd = 0
        for (cue in beat.words) {
            if (localElapsed >= cue.timeSec) {
                // Keeps the largest charEnd seen, so a cue with a smaller charEnd never shrinks
                // the highlighted text.
                if (cue.charEnd > lastEnd) lastEnd = cue.charEnd
            } else {
                // Stopping at the first unreached cue relies on the cues being sorted by time; any
                // later cue with an earlier time is ignored.
                break
            }
        }
        return lastEnd
    }

    companion object {
        /**
         * Parse the timings JSON. Returns null if it is malformed or contains no usable scenes.
         */
        fun parse(rawJson: String): VideoAudioTimeline? = runCatching {
            val obj = JSONObject(rawJson)
            // Because runCatching is inline, this return exits parse directly, and getOrNull turns
            // any JSON exception into null.
            val scenesArr: JSONArray = obj.optJSONArray("scenes") ?: return null
            if (scenesArr.length() == 0) return null
            val totalDuration = obj.optDouble("duration", 0.0).toFloat()
            val scenes = ArrayList<VideoSceneTiming>(scenesArr.length())
            for (i in 0 until scenesArr.length()) {
                val s = scenesArr.optJSONObject(i) ?: continue
                // Scenes with a missing or negative "i" are dropped; duplicate indexes are kept,
                // but lookups only ever find the first one.
                val index = s.optInt("i", -1)
                if (index < 0) continue
                val start = s.optDouble("start", 0.0).toFloat()
                val end = s.optDouble("end", 0.0).toFloat()
                val beatsArr = s.optJSONArray("beats")
                val beats = ArrayList<VideoBeatTiming>()
                if (beatsArr != null) {
                    for (j in 0 until beatsArr.length()) {
                        val b = beatsArr.optJSONObject(j) ?: continue
                        val id = b.optString("id", "")
                        // A beat without an id could never be matched by spokenCharIndex, so it is
                        // skipped.
                        if (id.isEmpty()) continue
                        val bStart = b.optDouble("start", 0.0).toFloat()
                        val bEnd = b.optDouble("end", 0.0).toFloat()
                        val words = b.optJSONArray("w")
                        val wordCues = ArrayList<VideoWordCue>()
                        if (words != null) {
                            for (k in 0 until words.length()) {
                                val w = words.optJSONArray(k) ?: continue
                                // Each cue is a [time, charEnd] pair; shorter arrays are skipped,
                                // and unreadable values default to 0.
                                if (w.length() < 2) continue
                                wordCues += VideoWordCue(
                                    timeSec = w.optDouble(0, 0.0).toFloat(),
                                    charEnd = w.optInt(1, 0),
                                )
                            }
                        }
                        beats += VideoBeatTiming(id, bStart, bEnd, wordCues)
                    }
                }
                scenes += VideoSceneTiming(index, start, end, beats)
            }
            if (scenes.isEmpty()) return null
            VideoAudioTimeline(
                durationSec = maxOf(totalDuration, scenes.last().endSec.coerceAtLeast(1f)),
                scenes = scenes,
            )
        }.getOrNull()
    }
}
