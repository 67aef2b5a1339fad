/*
 * Plays the default system ringtone for incoming calls. Its start and stop methods never throw.
 */
package corp.mesendzher

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build

// Звук входящего звонка через системный рингтон (на Android 9+ — по кругу).
class IncomingSound(ctx: Context) {
    /**
     * If there is no default ringtone, the default notification sound is used. Any failure leaves
     * this null, so start and stop then do nothing.
     */
    private val ringtone: Ringtone? = try {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        RingtoneManager.getRingtone(ctx, uri)?.apply {
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            // isLooping is only available from Android 9, so on older versions the sound plays
            // only once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
        }
    } catch (_: Throwable) { null }

    fun start() { try { ringtone?.play() } catch (_: Throwable) {} }
    fun stop() {
        try { if (ringtone != null && ringtone.isPlaying) ringtone.stop() } catch (_: Throwable) {}
    }
}
