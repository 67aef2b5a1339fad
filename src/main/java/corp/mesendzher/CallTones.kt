package corp.mesendzher

import android.media.AudioManager
import android.media.ToneGenerator

/** Гудки для звонящего: ringback() звучит, пока собеседник не подключится. */
class CallTones {
    /** Текущий генератор гудков; null — тишина. */
    internal var gen: ToneGenerator? = null
        private set

    fun ringback() {
        stop()
        gen = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80) }.getOrNull()
            ?.apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }
    }

    fun stop() {
        gen?.let { runCatching { it.stopTone() }; runCatching { it.release() } }
        gen = null
    }

    fun release() = stop()
}
