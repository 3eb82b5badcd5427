/*
 * Plays one studio narration file; times are in seconds of the file.
 */
package org.mibetec.mibetec.platform

import java.io.File

interface AudioTrackPlayer {
    val currentTimeSec: Float
    val isPlaying: Boolean
    /** True once playback reached the end by itself. */
    val didFinishNaturally: Boolean

    /** Loads [file], dropping any earlier one; false when it cannot be played. */
    fun load(file: File): Boolean
    fun ensurePlaying(atSec: Float, speed: Float, muted: Boolean)
    fun pause()
    fun seekTo(sec: Float, resumePlaying: Boolean, speed: Float, muted: Boolean)
    fun setSpeed(speed: Float)
    fun setMuted(muted: Boolean)
    fun close()
}
