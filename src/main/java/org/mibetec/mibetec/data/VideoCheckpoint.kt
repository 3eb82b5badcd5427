/*
 * Describes a question attached to a video scene.
 */
package org.mibetec.mibetec.data

data class VideoCheckpoint(
    val id: String,
    val prompt: String,
    val options: List<String> = emptyList(),
    val correctIndex: Int = -1,
    val revealAnswer: String = "",
    val explanation: String = "",
) {
    /**
     * With the default correctIndex of -1, or fewer than two options, this is false.
     */
    val isMultipleChoice: Boolean
        get() = options.size >= 2 && correctIndex in options.indices
}
