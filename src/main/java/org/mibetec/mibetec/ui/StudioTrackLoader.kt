/*
 * Connects the studio audio cache to a platform player for one interactive video, so callers get
 * either a playable track or null.
 */
package org.mibetec.mibetec.ui

import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.data.InteractiveVideo
import org.mibetec.mibetec.data.VideoStudioAudioCache
import org.mibetec.mibetec.platform.AudioTrackPlayer

/**
 * Loads a studio video track onto [player].
 *
 * Strategy:
 * 1. Ask [VideoStudioAudioCache] for a cached (or freshly fetched) file.
 * 2. If we got one, load it into [player].
 * 3. Return the loaded track, or null if either step failed.
 */
fun loadStudioTrack(
    video: InteractiveVideo,
    vm: AppViewModel,
    player: AudioTrackPlayer,
): VideoStudioAudioCache.LoadedTrack? {
    // The cache is keyed by the video's audioKey. The Elvis return leaves the player untouched
    // when no file is available.
    val loaded = VideoStudioAudioCache.loadOrFetch(
        video.audioKey,
        vm.content.supabaseUrl,
        vm.platform.videoAudioCacheDir(),
    ) ?: return null
    // A cached file that the player refuses still yields null, so a non-null result always means
    // the player holds it.
    if (!player.load(loaded.mp3File)) return null
    return loaded
}
