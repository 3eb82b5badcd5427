/*
 * Turns a tap on a progress bar into a seek. The bar's pixel width is read at tap time and the
 * resulting second is handed to seekTo. Every piece of playback, checkpoint, beat and speech state
 * is passed through unchanged, so the actual reset and resume logic lives in seekTo.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import org.mibetec.mibetec.data.InteractiveVideo
import org.mibetec.mibetec.data.VideoCheckpoint
import org.mibetec.mibetec.platform.AudioTrackPlayer
import org.mibetec.mibetec.platform.Speaker

/**
 * Tap-to-seek handler. The tap's x position on the progress bar is mapped
 * to a time in the video and passed to a single [seekTo] call.
 */
internal suspend fun PointerInputScope.detectSeekTaps(
    video: InteractiveVideo,
    barWidthPx: MutableFloatState,
    isPlaying: MutableState<Boolean>,
    isStudioMode: Boolean,
    studioPlayer: AudioTrackPlayer,
    speed: Float,
    completed: MutableState<Boolean>,
    activeCheckpoint: MutableState<VideoCheckpoint?>,
    lastBeatId: MutableState<String?>,
    beatHoldSec: MutableFloatState,
    beatEnteredAtMs: MutableLongState,
    speaker: Speaker?,
    isSpeaking: MutableState<Boolean>,
    spokenCharIndex: MutableIntState,
    finishedCueKey: MutableState<String?>,
    finishedAtMs: MutableLongState,
    lastSpokenCue: MutableState<String?>,
    currentTimeSec: MutableFloatState,
    soundEnabled: MutableState<Boolean>,
) {
    // Only completed taps trigger a seek. Drags are not handled here.
    detectTapGestures { offset ->
        // For example, a tap at x=150 on a 300 px bar of a 60 s video gives 0.5 × 60 = 30 s. Taps
        // past either end are clamped to 0 or to the total duration.
        val newT = (offset.x / barWidthPx.floatValue).coerceIn(0f, 1f) * video.totalDurationSec
        // Read before seekTo runs, because seekTo is given the same isPlaying state and could
        // change it.
        val wasPlaying = isPlaying.value
        // The final two arguments are the target second and the earlier playing flag.
        seekTo(
            video,
            isStudioMode,
            studioPlayer,
            speed,
            isPlaying,
            completed,
            activeCheckpoint,
            lastBeatId,
            beatHoldSec,
            beatEnteredAtMs,
            speaker,
            isSpeaking,
            spokenCharIndex,
            finishedCueKey,
            finishedAtMs,
            lastSpokenCue,
            currentTimeSec,
            soundEnabled,
            newT,
            wasPlaying,
        )
    }
}
