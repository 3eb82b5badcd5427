/*
 * The player's narration voice over Android's TextToSpeech engine.
 */
package org.mibetec.mibetec

import android.content.Context
import android.speech.tts.TextToSpeech
import org.mibetec.mibetec.platform.Speaker

internal class AndroidSpeaker(context: Context) : Speaker {
    private val tts = TextToSpeech(context) { }

    override fun stop() {
        tts.stop()
    }

    override fun close() {
        tts.shutdown()
    }
}
