/*
 * Describes a question attached to a video scene.
 */
package org.mibetec.mibetec.data

data class VideoCheckpoint(
    val id: String,
    val prompt: String,
    val options: List<String> = emptyList(),
    val correct: Int = -1,
    val correctLabel: String = "",
    val explanation: String = "",
) {
    /**
     * With the default correct of -1, or fewer than two options, this is false.
     */
    val isMultipleChoice: Boolean
        get() = options.size >= 2 && correct in options.indices
}
