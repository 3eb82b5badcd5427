/*
 * Turns a horizontal drag on the progress bar into one seek. At drag start it records whether
 * playback was running, marks scrubbing, pauses the studio player and stops speech with the
 * finished-cue state cleared. During the drag only currentTimeSec moves, following the finger.
 * When the drag ends or is cancelled, scrubbing is cleared and seekTo runs once with the last
 * tracked time and the recorded play state. The start handler must set wasPlayingBeforeScrub
 * before the end handler reads it, and currentTimeSec carries the position from the drag events to
 * the final seek.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import org.mibetec.mibetec.data.InteractiveVideo
import org.mibetec.mibetec.data.VideoCheckpoint
import org.mibetec.mibetec.platform.AudioTrackPlayer
import org.mibetec.mibetec.platform.Speaker

/**
 * Scrubbing on the progress bar: pauses audio and speech while dragging,
 * tracks the finger position as the current time and seeks there on release.
 */
private suspend fun PointerInputScope.horizontalSeekDrag(
    studioPlayer: AudioTrackPlayer?,
    isPlaying: MutableState<Boolean>,
    wasPlayingBeforeScrub: MutableState<Boolean>,
    isScrubbing: MutableState<Boolean>,
    speaker: Speaker,
    isSpeaking: MutableState<Boolean>,
    spokenCharIndex: MutableIntState,
    finishedCueKey: MutableState<String?>,
    finishedAtMs: MutableLongState,
    lastSpokenCue: MutableState<String?>,
    currentTimeSec: MutableFloatState,
    activeVideo: InteractiveVideo,
    isStudioMode: Boolean,
    speed: Float,
    completed: MutableState<Boolean>,
    activeCheckpoint: MutableState<VideoCheckpoint?>,
    lastBeatId: MutableState<String?>,
    beatHoldSec: MutableFloatState,
    beatEnteredAtMs: MutableLongState,
    soundEnabled: MutableState<Boolean>,
    barWidthPx: MutableFloatState
) {
    // Ending and cancelling take the same path, so a cancelled drag still commits the position it
    // reached instead of going back to where it began. Each drag event uses the finger's absolute
    // x position, not the per-event delta. That position is divided by the bar width and clamped
    // to 0..1, then scaled to seconds and clamped to the video length. For example, with a 400 px
    // bar and a 120 s video, x = 100 gives 0.25 and 30 s, and x = -20 clamps to 0 s.
    detectHorizontalDragGestures(
        onDragStart = {
            wasPlayingBeforeScrub.value = isPlaying.value
            isScrubbing.value = true
            studioPlayer?.pause()
            stopSpeech(
                speaker = speaker,
                isSpeaking = isSpeaking,
                spokenCharIndex = spokenCharIndex,
                finishedCueKey = finishedCueKey,
                finishedAtMs = finishedAtMs,
                lastSpokenCue = lastSpokenCue,
                clearFinished = true
            )
        },
        onDragEnd = {
            isScrubbing.value = false
            seekTo(
                video = activeVideo,
                isStudioMode = isStudioMode,
                studioPlayer = studioPlayer,
                speed = speed,
                isPlaying = isPlaying,
                completed = completed,
                activeCheckpoint = activeCheckpoint,
                lastBeatId = lastBeatId,
                beatHoldSec = beatHoldSec,
                beatEnteredAtMs = beatEnteredAtMs,
                speaker = speaker,
                isSpeaking = isSpeaking,
                spokenCharIndex = spokenCharIndex,
                finishedCueKey = finishedCueKey,
                finishedAtMs = finishedAtMs,
                lastSpokenCue = lastSpokenCue,
                currentTimeSec = currentTimeSec,
                soundEnabled = soundEnabled,
                newTime = currentTimeSec.floatValue,
                shouldPlay = wasPlayingBeforeScrub.value
            )
        },
        onDragCancel = {
            isScrubbing.value = false
            seekTo(
                video = activeVideo,
                isStudioMode = isStudioMode,
                studioPlayer = studioPlayer,
                speed = speed,
                isPlaying = isPlaying,
                completed = completed,
                activeCheckpoint = activeCheckpoint,
                lastBeatId = lastBeatId,
                beatHoldSec = beatHoldSec,
                beatEnteredAtMs = beatEnteredAtMs,
                speaker = speaker,
                isSpeaking = isSpeaking,
                spokenCharIndex = spokenCharIndex,
                finishedCueKey = finishedCueKey,
                finishedAtMs = finishedAtMs,
                lastSpokenCue = lastSpokenCue,
                currentTimeSec = currentTimeSec,
                soundEnabled = soundEnabled,
                newTime = currentTimeSec.floatValue,
                shouldPlay = wasPlayingBeforeScrub.value
            )
        },
        onHorizontalDrag = { change, _ ->
            val rawFraction = (change.position.x / barWidthPx.floatValue).coerceIn(0f, 1f)
            val newTime = (rawFraction * activeVideo.totalDurationSec)
                .coerceIn(0f, activeVideo.totalDurationSec)
            currentTimeSec.floatValue = newTime
        }
    )
}
