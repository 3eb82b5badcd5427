/*
 * Checks that a studio video's narration is fetched from storage served by a local SupabaseStub
 * and stored in the app's video audio cache. It then checks that the narration loads into an
 * AndroidAudioTrackPlayer that can start playing, and that its timeline JSON reshapes the video's
 * scene lengths. The bundled content is pointed at the stub, so the view model reads from the temp
 * directory. Closing the stub at the end shows that a second load still succeeds from the cache
 * alone.
 */
package org.mibetec.mibetec.ui

import android.content.Context
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mibetec.mibetec.AndroidAudioTrackPlayer
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.MainActivity
import org.mibetec.mibetec.SupabaseStub
import org.mibetec.mibetec.data.Content
import org.mibetec.mibetec.data.InteractiveVideoBuilder
import org.mibetec.mibetec.data.UiLang
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class StudioNarrationTest {
    @Test
    fun narrationIsFetchedFromStorageLoadedIntoThePlayerAndThenServedFromTheCache() {
        val storage = Files.createTempDirectory("video-audio").toFile()
        val stub = SupabaseStub("--storage", storage.path)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bundled = JSONObject(Content::class.java.getResource("/content.json")!!.readText())
        val vm = AppViewModel(Content(bundled.put("supabaseUrl", stub.url).toString()), activity.platform,
            activity.getSharedPreferences("mibetec", Context.MODE_PRIVATE))
        val video = InteractiveVideoBuilder.fromLesson("v", "Sítě", "", "wifi", "Sítě", vm.content.netLessons[0], vm.content, UiLang.Cs)
        // Scene 0 spans 0 to 12 s, and the applied timeline is expected to give it exactly that
        // length.
        File(storage, "${video.audioKey}.json").writeText(
            """{"duration":30,"scenes":[{"i":0,"start":0,"end":12,"beats":[{"id":"s0_intro","start":0,"end":3,"w":[[0.5,5]]}]}]}""")
        // These are arbitrary bytes, not real audio; playback here depends only on the media info
        // registered below for the cached path.
        File(storage, "${video.audioKey}.mp3").writeBytes(ByteArray(4096) { it.toByte() })
        val cached = File(activity.platform.videoAudioCacheDir(), "v1/${video.audioKey}.mp3")
        // ShadowMediaPlayer must know a data source before it can prepare it; 30_000 ms matches
        // the 30 s duration in the timeline JSON.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.absolutePath), ShadowMediaPlayer.MediaInfo(30_000, 0))

        val player = AndroidAudioTrackPlayer()
        val track = loadStudioTrack(video, vm, player)!!
        assertEquals(cached, track.mp3File)
        player.ensurePlaying(0f, 1f, muted = false)
        assertTrue(player.isPlaying)
        val timed = video.applyingTimeline(track.timeline)
        assertEquals(12f, timed.scenes[0].durationSec, 0f)
        assertEquals(video.audioKey, timed.audioKey)

        stub.close()
        assertNotNull(loadStudioTrack(video, vm, AndroidAudioTrackPlayer()))
    }
}
