/*
 * Wraps one Android MediaPlayer at a time behind AudioTrackPlayer. load() discards any previous
 * player, prepares the file synchronously and records its duration. Every other call does nothing
 * until prepared is true. Each MediaPlayer call sits in its own runCatching, so a failing call
 * yields a default such as 0 or false instead of throwing. The completion listener raises
 * finishedFlag, and load, ensurePlaying, seekTo and close lower it again.
 */
package org.mibetec.mibetec

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import java.io.File
import org.mibetec.mibetec.platform.AudioTrackPlayer

/**
 * [AudioTrackPlayer] nad nativním [MediaPlayer]. Rychlost se nastavuje přes
 * [PlaybackParams] a omezuje na rozsah 0.5–2.0; chyby přehrávače se tiše ignorují.
 */
internal class AndroidAudioTrackPlayer : AudioTrackPlayer {
    private var mp: MediaPlayer? = null
    /**
     * Guards every playback call; it becomes true only after prepare() succeeds and turns false
     * again in close().
     */
    private var prepared = false
    /**
     * Floored at 0 so the seek clamps below never get a negative upper bound.
     */
    private var durationMs: Int = 0

    /**
     * Marked volatile because the completion callback writes it while didFinishNaturally may be
     * read from another thread.
     */
    @Volatile
    private var finishedFlag = false

    override val currentTimeSec: Float
        get() = if (prepared) runCatching { (mp?.currentPosition ?: 0) / 1000f }.getOrDefault(0f) else 0f

    override val isPlaying: Boolean
        get() = prepared && runCatching { mp?.isPlaying == true }.getOrDefault(false)

    override val didFinishNaturally: Boolean get() = finishedFlag

    override fun load(file: File): Boolean {
        // Closing first means a failed load leaves no player at all rather than the previous one.
        close()
        var created: MediaPlayer? = null
        return runCatching {
            val p = MediaPlayer().also { created = it }
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            p.setDataSource(file.absolutePath)
            p.setOnCompletionListener { finishedFlag = true }
            p.prepare()
            // mp, durationMs and prepared are assigned only after prepare() returns, so an
            // exception leaves the player in its closed state, and the new player is released.
            mp = p
            durationMs = p.duration.coerceAtLeast(0)
            prepared = true
            finishedFlag = false
            true
        }.onFailure { created?.release() }.getOrDefault(false)
    }

    override fun ensurePlaying(atSec: Float, speed: Float, muted: Boolean) {
        val p = mp ?: return
        if (!prepared) return
        applySpeed(p, speed)
        runCatching { p.setVolume(if (muted) 0f else 1f, if (muted) 0f else 1f) }
        // Only a stopped player is repositioned and started; one that is already playing keeps its
        // position and gets only the new speed and volume.
        if (!runCatching { p.isPlaying }.getOrDefault(false)) {
            finishedFlag = false
            // Target is kept 20 ms short of the end: with durationMs 60000, atSec 70 gives 59980
            // and atSec -1 gives 0.
            val target = (atSec * 1000f).toInt().coerceIn(0, (durationMs - 20).coerceAtLeast(0))
            val pos = runCatching { p.currentPosition }.getOrDefault(0)
            // Přeskočí jen při znatelné odchylce, aby drobné rozdíly nerušily přehrávání.
            if (kotlin.math.abs(pos - target) > 160) runCatching { p.seekTo(target) }
            runCatching { p.start() }
        }
    }

    override fun pause() {
        val p = mp ?: return
        if (!prepared) return
        runCatching { if (p.isPlaying) p.pause() }
    }

    override fun seekTo(sec: Float, resumePlaying: Boolean, speed: Float, muted: Boolean) {
        val p = mp ?: return
        if (!prepared) return
        // Cleared so a seek after natural completion is no longer reported as finished.
        finishedFlag = false
        val target = (sec * 1000f).toInt().coerceIn(0, (durationMs - 20).coerceAtLeast(0))
        runCatching { p.seekTo(target) }
        applySpeed(p, speed)
        runCatching { p.setVolume(if (muted) 0f else 1f, if (muted) 0f else 1f) }
        if (resumePlaying) {
            runCatching { if (!p.isPlaying) p.start() }
        } else {
            runCatching { if (p.isPlaying) p.pause() }
        }
    }

    override fun setSpeed(speed: Float) {
        val p = mp ?: return
        if (prepared) applySpeed(p, speed)
    }

    override fun setMuted(muted: Boolean) {
        val p = mp ?: return
        val v = if (muted) 0f else 1f
        if (prepared) runCatching { p.setVolume(v, v) }
    }

    override fun close() {
        // prepared is cleared first so the getters fall back to their defaults while teardown
        // runs.
        prepared = false
        finishedFlag = false
        // stop and release are wrapped separately, so release still runs when stop throws.
        runCatching { mp?.stop() }
        runCatching { mp?.release() }
        mp = null
    }

    private fun applySpeed(player: MediaPlayer, speed: Float) {
        runCatching {
            val wasPlaying = player.isPlaying
            // Falls back to a fresh PlaybackParams when reading the current ones throws.
            val params = runCatching { player.playbackParams }.getOrElse { PlaybackParams() }
            params.setSpeed(speed.coerceIn(0.5f, 2.0f))
            player.playbackParams = params
            // Změna parametrů může přehrávání spustit; původní stav se obnoví.
            if (!wasPlaying && player.isPlaying) player.pause()
        }
    }
}
