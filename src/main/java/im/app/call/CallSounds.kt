/*
 * The call's sounds: the system ringtone, looped, for an incoming call, and a ringback tone on the
 * voice-call stream while an outgoing call waits. Starting one stops the other; failures of the
 * audio system are only logged.
 */
package im.app.call

import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import im.core.model.ImLog

/** 来电铃声与回铃音。 */
class CallSounds(internal val context: Context) {
    private var ringtone: Ringtone? = null
    private var tone: ToneGenerator? = null

    /** 来电：循环播放系统铃声。 */
    fun ring() {
        stop()
        runCatching {
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                ?.apply {
                    isLooping = true
                    play()
                }
        }.onFailure { ImLog.w("CallSounds", "ring failed", it) }
    }

    /** 去电等待接听：回铃音。 */
    fun ringback() {
        stop()
        runCatching {
            tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }
        }.onFailure { ImLog.w("CallSounds", "ringback failed", it) }
    }

    fun stop() {
        ringtone?.let { runCatching { it.stop() } }
        ringtone = null
        tone?.let { runCatching { it.stopTone(); it.release() } }
        tone = null
    }
}
