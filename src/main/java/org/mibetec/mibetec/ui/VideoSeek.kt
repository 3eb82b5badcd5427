/*
 * The two player steps that the progress-bar gestures share: silencing the narration voice and
 * jumping to a new time with the per-scene state reset.
 */
package org.mibetec.mibetec.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.mibetec.mibetec.data.InteractiveVideo
import org.mibetec.mibetec.data.VideoCheckpoint
import org.mibetec.mibetec.platform.AudioTrackPlayer
import org.mibetec.mibetec.platform.Speaker

/** Stops the voice; [clearFinished] also forgets which cue last finished and when. */
internal fun stopSpeech(
    speaker: Speaker?,
    isSpeaking: MutableState<Boolean>,
    spokenCharIndex: MutableIntState,
    finishedCueKey: MutableState<String?>,
    finishedAtMs: MutableLongState,
    lastSpokenCue: MutableState<String?>,
    clearFinished: Boolean = false,
) {
    speaker?.stop()
    isSpeaking.value = false
    spokenCharIndex.intValue = 0
    lastSpokenCue.value = null
    if (clearFinished) {
        finishedCueKey.value = null
        finishedAtMs.longValue = 0L
    }
}

/**
 * Moves playback to [newTime] (clamped to the video), clears the checkpoint, beat and speech
 * state, and in studio mode moves the narration track too. Playback continues if [shouldPlay].
 */
internal fun seekTo(
    video: InteractiveVideo,
    isStudioMode: Boolean,
    studioPlayer: AudioTrackPlayer?,
    speed: Float,
    isPlaying: MutableState<Boolean>,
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
    newTime: Float,
    shouldPlay: Boolean,
) {
    val t = newTime.coerceIn(0f, video.totalDurationSec)
    currentTimeSec.floatValue = t
    completed.value = false
    activeCheckpoint.value = null
    lastBeatId.value = null
    beatHoldSec.floatValue = 0f
    beatEnteredAtMs.longValue = System.currentTimeMillis()
    stopSpeech(speaker, isSpeaking, spokenCharIndex, finishedCueKey, finishedAtMs, lastSpokenCue, clearFinished = true)
    if (isStudioMode) studioPlayer?.seekTo(t, shouldPlay, speed, muted = !soundEnabled.value)
    isPlaying.value = shouldPlay
}
