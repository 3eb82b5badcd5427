/*
 * Describes a catalog video for its card, and holds a builder for the full interactive video.
 */
package org.mibetec.mibetec.data

/**
 * Static descriptor of a catalog video. The card uses the cached [formattedDuration] /
 * [checkpointCount]; the full [InteractiveVideo] is built via [build].
 */
data class VideoCatalogItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val subjectKey: String,
    val subjectLabel: String,
    val estimatedSeconds: Float,
    val checkpointCount: Int,
    val isFree: Boolean,
    val isBook: Boolean,
    val targetPage: String?,
    val build: () -> InteractiveVideo,
) {
    /**
     * Reformatted from estimatedSeconds on every access.
     */
    val formattedDuration: String get() = formatVideoTime(estimatedSeconds)
}
