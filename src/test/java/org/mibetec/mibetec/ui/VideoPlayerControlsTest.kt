/*
 * Drives the interactive video player's helpers under Robolectric, with a real
 * AndroidAudioTrackPlayer and AndroidSpeaker running over a shadowed MediaPlayer and TextToSpeech.
 * One test calls seekTo with every piece of player state set to a non-default value and checks
 * that each one is reset, then seeks past the end. The other test disposes
 * InteractiveVideoPlayerDisposable directly and checks that the track and the voice are released.
 */
package org.mibetec.mibetec.ui

import android.os.Looper
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mibetec.mibetec.AndroidAudioTrackPlayer
import org.mibetec.mibetec.AndroidSpeaker
import org.mibetec.mibetec.data.Content
import org.mibetec.mibetec.data.InteractiveVideoBuilder
import org.mibetec.mibetec.data.UiLang
import org.mibetec.mibetec.data.VideoCheckpoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoPlayerControlsTest {
    private val content = Content.bundled()
    private val video = InteractiveVideoBuilder.fromLesson("v", "Sítě", "", "wifi", "Sítě", content.netLessons[0], content, UiLang.Cs)
    private val speaker = AndroidSpeaker(RuntimeEnvironment.getApplication())
    /**
     * Takes the most recently created TextToSpeech, so this field must stay declared after the
     * speaker above.
     */
    private val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private val player = AndroidAudioTrackPlayer().apply {
        val file = File("/tmp/video.mp3")
        // Registers 120 s of media for the path so that load can prepare it, which puts a seek to
        // 15 s inside the track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(120_000, 0))
        load(file)
    }

    @Test
    fun tapSeekMovesTheStudioTrackAndResetsPlaybackState() {
        // Each state starts at a value that seekTo is expected to reset, so every check below
        // shows a change rather than a default.
        val isPlaying = mutableStateOf(false)
        val completed = mutableStateOf(true)
        val checkpoint = mutableStateOf<VideoCheckpoint?>(VideoCheckpoint("cp", "?"))
        val lastBeatId = mutableStateOf<String?>("s0_b1")
        val beatHold = mutableFloatStateOf(2f)
        val beatEntered = mutableLongStateOf(0L)
        val isSpeaking = mutableStateOf(true)
        val spokenChars = mutableIntStateOf(7)
        val finishedCue = mutableStateOf<String?>("s0_intro")
        val finishedAt = mutableLongStateOf(99L)
        val lastSpoken = mutableStateOf<String?>("s0_b0")
        val time = mutableFloatStateOf(0f)

        // The argument before the last one is the 15 s target; with the final flag true, both the
        // player and isPlaying end up playing.
        seekTo(video, true, player, 1f, isPlaying, completed, checkpoint, lastBeatId, beatHold, beatEntered,
            speaker, isSpeaking, spokenChars, finishedCue, finishedAt, lastSpoken, time, mutableStateOf(true), 15f, true)
        // Runs whatever was posted to the main looper, so its effects are in place before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(15f, time.floatValue, 0f)
        assertEquals(15f, player.currentTimeSec, 0.1f)
        assertTrue(player.isPlaying && isPlaying.value)
        assertFalse(completed.value || isSpeaking.value)
        // The elvis chain yields null only when all four states are null.
        assertNull(checkpoint.value ?: lastBeatId.value ?: finishedCue.value ?: lastSpoken.value)
        assertEquals(0f, beatHold.floatValue, 0f)
        assertTrue(beatEntered.longValue > 0L)
        assertEquals(0, spokenChars.intValue)
        assertEquals(0L, finishedAt.longValue)
        assertTrue(tts.isStopped)

        // 9999 s lies past the end of the video, and the final flag is now false.
        seekTo(video, true, player, 1f, isPlaying, completed, checkpoint, lastBeatId, beatHold, beatEntered,
            speaker, isSpeaking, spokenChars, finishedCue, finishedAt, lastSpoken, time, mutableStateOf(true), 9999f, false)
        // The target is clamped to the video's total length.
        assertEquals(video.totalDurationSec, time.floatValue, 0f)
        assertFalse(player.isPlaying || isPlaying.value)
    }

    @Test
    fun closingThePlayerReleasesTrackAndVoice() {
        player.ensurePlaying(5f, 1f, muted = false)
        // Calls dispose directly on a bare DisposableEffectScope, with no composition running.
        InteractiveVideoPlayerDisposable(DisposableEffectScope(), player, speaker).dispose()
        assertFalse(player.isPlaying)
        // Releasing rewinds the track to 0 s as well as stopping it.
        assertEquals(0f, player.currentTimeSec, 0f)
        assertTrue(tts.isStopped)
        assertTrue(tts.isShutdown)
    }
}
