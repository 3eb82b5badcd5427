/*
 * Holds one piece of text with its speaker and three character offsets.
 */
package org.mibetec.mibetec.ui

private data class ListenSegment(
    val speaker: String?,
    val speakerIndex: Int,
    val text: String,
    val startOffset: Int,
    val endOffset: Int,
    val speakOffset: Int
)
