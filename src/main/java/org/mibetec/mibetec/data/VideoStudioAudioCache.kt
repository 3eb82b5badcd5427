/*
 * Loads a narration MP3 and its parsed timeline, first from files under the cache root and
 * otherwise by downloading both from public Supabase Storage. loadOrFetch checks the disk copy,
 * then fetches and parses the JSON, fetches the MP3, stores both and returns them paired. Any
 * failed step returns null. fetchBytes is the only network path.
 */
package org.mibetec.mibetec.data

import java.io.File
import java.net.HttpURLConnection
import java.net.URI

/**
 * Cache audio + časové značky z Supabase Storage (`video-audio` bucket).
 */
object VideoStudioAudioCache {

    data class LoadedTrack(val mp3File: File, val timeline: VideoAudioTimeline)

    /** Vráti cache súbory alebo stiahne z Storage. Blocking — volať z Dispatchers.IO. */
    fun loadOrFetch(
        audioKey: String,
        supabaseUrl: String,
        cacheRoot: File?,
    ): LoadedTrack? {
        /**
         * Files sit in a v1 subfolder that mirrors the remote path. With a null root every file
         * here is null, so the disk check is skipped.
         */
        val safeRoot = cacheRoot?.let { File(it, "v1").apply { mkdirs() } }
        val jsonFile = safeRoot?.let { File(it, "$audioKey.json") }
        val mp3File = safeRoot?.let { File(it, "$audioKey.mp3") }

        /**
         * An MP3 of 100 bytes or less counts as missing, and a JSON that fails to parse also falls
         * through to a fresh download.
         */
        if (jsonFile != null && mp3File != null &&
            jsonFile.isFile && mp3File.isFile && mp3File.length() > 100L
        ) {
            runCatching {
                VideoAudioTimeline.parse(jsonFile.readText(Charsets.UTF_8))
            }.getOrNull()?.let { timeline ->
                return LoadedTrack(mp3File, timeline)
            }
        }

        val baseUrl = supabaseUrl.trim().trimEnd('/')
        if (baseUrl.isEmpty()) return null

        val jsonUrl = "$baseUrl/storage/v1/object/public/video-audio/v1/$audioKey.json"
        val mp3Url = "$baseUrl/storage/v1/object/public/video-audio/v1/$audioKey.mp3"

        val timelineBytes = fetchBytes(jsonUrl) ?: return null
        /**
         * A timeline that does not parse stops the method before the larger MP3 is downloaded.
         */
        val timeline = VideoAudioTimeline.parse(timelineBytes.toString(Charsets.UTF_8)) ?: return null

        val mp3Bytes = fetchBytes(mp3Url) ?: return null
        if (mp3Bytes.size < 100) return null

        /**
         * Without a cache root the MP3 goes to a temp file that is removed on JVM exit, and the
         * JSON is not kept.
         */
        val outMp3 = mp3File ?: File.createTempFile("graduately_vid_", ".mp3").apply {
            deleteOnExit()
        }

        /**
         * Write errors are swallowed here, and the file check below decides the result.
         */
        runCatching {
            jsonFile?.let { dest ->
                val tmp = File(dest.parentFile, "${dest.name}.tmp")
                tmp.writeBytes(timelineBytes)
                // Writing to a .tmp name and then renaming means the final name never holds a
                // half-written file.
                tmp.renameTo(dest)
            }
            val tmpMp3 = File(outMp3.parentFile, "${outMp3.name}.tmp")
            tmpMp3.writeBytes(mp3Bytes)
            // If the rename fails, the bytes are written straight to the target and the temp copy
            // is deleted.
            if (!tmpMp3.renameTo(outMp3)) {
                outMp3.writeBytes(mp3Bytes)
                tmpMp3.delete()
            }
        }

        /**
         * A failed write returns null here even though both downloads succeeded.
         */
        if (!outMp3.isFile || outMp3.length() <= 100L) return null
        return LoadedTrack(outMp3, timeline)
    }

    private fun fetchBytes(urlStr: String): ByteArray? {
        return runCatching {
            val conn = URI(urlStr).toURL().openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8_000
            conn.readTimeout = 15_000
            conn.instanceFollowRedirects = true
            try {
                // Any status other than 200 returns null from fetchBytes, and runCatching turns
                // connect or read exceptions into null as well.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
                conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }
}
