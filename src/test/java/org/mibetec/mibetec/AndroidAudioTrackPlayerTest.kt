/*
 * Drives AndroidAudioTrackPlayer over one narration file under Robolectric's ShadowMediaPlayer.
 * Advancing the main looper moves the simulated playback time through playing, a paused seek,
 * pausing, the natural end and close.
 */
package org.mibetec.mibetec

import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AndroidAudioTrackPlayerTest {
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun playsSeeksPausesFinishesAndCloses() {
        val file = File("/tmp/narration.mp3")
        // Registers the path as a 60 000 ms file. Without such an entry, load returns false, as
        // the final assertion shows for an unregistered path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val player = AndroidAudioTrackPlayer()

        assertTrue(player.load(file))
        player.ensurePlaying(10f, 1f, muted = false)
        // Two idle seconds after starting at 10 s give about 12 s.
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(player.isPlaying)
        assertEquals(12f, player.currentTimeSec, 0.1f)

        player.seekTo(30f, resumePlaying = false, speed = 1f, muted = true)
        looper.idle()
        assertFalse(player.isPlaying)
        assertEquals(30f, player.currentTimeSec, 0.1f)

        player.ensurePlaying(59f, 1f, muted = false)
        player.pause()
        assertFalse(player.isPlaying)
        player.ensurePlaying(59f, 1f, muted = false)
        // Playback starts at 59 s of a 60 s file, so 3 s of looper time passes the end and
        // playback finishes by itself.
        looper.idleFor(Duration.ofSeconds(3))
        assertTrue(player.didFinishNaturally)

        // close clears the finished flag and resets the position to 0.
        player.close()
        assertFalse(player.didFinishNaturally)
        assertEquals(0f, player.currentTimeSec, 0f)
        assertFalse(player.load(File("/tmp/unregistered.mp3")))
    }
}
