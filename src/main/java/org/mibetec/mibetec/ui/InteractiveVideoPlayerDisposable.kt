/*
 * Releases the studio audio player and the speaker when the disposable effect leaves composition,
 * skipping whichever is null.
 */
package org.mibetec.mibetec.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.mibetec.mibetec.platform.AudioTrackPlayer
import org.mibetec.mibetec.platform.Speaker

class InteractiveVideoPlayerDisposable(
    private val scope: DisposableEffectScope,
    private val studioPlayer: AudioTrackPlayer?,
    private val speaker: Speaker?
) : DisposableEffectResult {
    override fun dispose() {
        // Each call has its own runCatching, so a failure in one release does not stop the later
        // ones; the speaker is stopped before it is closed.
        runCatching { studioPlayer?.close() }
        runCatching { speaker?.stop() }
        runCatching { speaker?.close() }
    }
}
