/*
 * Turns periodic chat-list snapshots into new-message notifications by remembering, per chat id,
 * the highest serverSeq seen so far. The first enabled call only records markers, so chats that
 * already have messages at startup raise nothing. Later calls notify when a chat's seq grows, or
 * when a chat appears with a seq above zero. The chat passed as open never notifies, and any
 * notification it has is cancelled. Notification ids are the chat id's hashCode, so each chat
 * keeps a single notification that newer ones replace.
 */
package corp.mesendzher

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Уведомления о новых сообщениях по результатам опроса /chats: сравнивает
 * server_seq каждого чата с ранее увиденным.
 */
class Notifier(private val ctx: Context) {
    private val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val seen = HashMap<String, Long>()
    private var primed = false

    init {
        val ch = NotificationChannel("messages", "Сообщения", NotificationManager.IMPORTANCE_HIGH)
        ch.description = "Новые сообщения"
        ch.enableVibration(true)
        nm.createNotificationChannel(ch)
    }

    fun consider(chats: List<ChatRow>, openChatId: String?, enabled: Boolean) {
        // While disabled, markers are not updated, so the first enabled call compares against
        // older values.
        if (!enabled) return
        // runCatching is inline, so the return below leaves consider itself.
        runCatching {
            if (!primed) {                       // первый опрос — только записать маркеры
                for (c in chats) seen[c.id] = c.serverSeq
                primed = true
                return
            }
            for (c in chats) {
                val ls = c.serverSeq
                val old = seen[c.id]
                if (old == null) {               // новый чат появился
                    seen[c.id] = ls
                    if (ls > 0 && c.id != openChatId) show(c)
                    continue
                }
                // Keeping the maximum means a stale lower seq never lowers the marker. For
                // example, with a marker of 5, a seq of 7 notifies and stores 7, and a repeat of 7
                // stays silent.
                seen[c.id] = maxOf(old, ls)
                if (c.id == openChatId) { nm.cancel(c.id.hashCode()); continue }
                if (ls > old) show(c)
            }
        }
    }

    private fun show(c: ChatRow) {
        val open = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Using the chat id hash as the request code gives each chat its own PendingIntent.
        val pi = PendingIntent.getActivity(ctx, c.id.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, "messages")
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(c.title)
            .setContentText("Новое сообщение")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        runCatching { nm.notify(c.id.hashCode(), n) }
    }
}
