/*
 * The text-to-speech voice of the video player.
 */
package org.mibetec.mibetec.platform

interface Speaker {
    fun stop()
    fun close()
}
