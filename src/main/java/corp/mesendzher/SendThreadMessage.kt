/*
 * Sends a new message, edits one, or uploads a file and sends it. Everything then updates the
 * thread's UI state. The network calls run on Dispatchers.IO, and the quotes, rows and
 * read-position updates happen afterwards in the caller's context. Any failure other than
 * cancellation is turned into user-facing text in err.
 */
package corp.mesendzher

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendThreadMessage(
    reply: MsgRow?, app: MesendzherApp, chat: ChatRow, attUri: Uri?, ctx: Context,
    attMime: String, attName: String, text: String, editTarget: MsgRow?,
    quotes: MutableState<Map<String, String>>, rows: MutableState<List<MsgRow>>,
    stickToEnd: MutableState<Boolean>, err: MutableState<String>,
) {
    try {
        val sent = withContext(Dispatchers.IO) {
            when {
                attUri != null -> {
                    val bytes = packAttachment(ctx, attUri, attMime)
                    var mime = attMime; var name = attName
                    // Image names and types are forced to JPEG. For example, "photo.png" with
                    // "image/png" becomes "photo.jpg" with "image/jpeg", and a name without a dot,
                    // "scan", becomes "scan.jpg".
                    if (mime.startsWith("image/")) { mime = "image/jpeg"; name = name.substringBeforeLast('.') + ".jpg" }
                    val f = app.api.uploadFile(chat.id, name, mime, bytes)
                    app.api.sendFile(chat.id, f.id, text)
                }
                // An attachment takes precedence, so if both attUri and editTarget are set, the
                // file is sent and nothing is edited.
                editTarget != null -> app.api.edit(editTarget.id, text)
                else -> app.api.send(chat.id, text, reply?.id ?: "")
            }
        }
        // Only a plain send carries the reply; a file or an edit is not shown as one.
        val replied = if (attUri == null && editTarget == null) reply else null
        if (replied != null) setThreadQuotes(quotes, threadQuotes(quotes) + (replied.id to replied.text))
        // If the server's copy comes back with a blank replyToId, the local copy is given the
        // reply's id so it still shows as a reply.
        val msgReply = if (replied != null && sent.replyToId.isBlank()) sent.copy(replyToId = replied.id) else sent
        threadUpsert(quotes, rows, stickToEnd, msgReply)
        // A failed markRead is swallowed so it cannot turn an already-sent message into an error.
        if (sent.seq > 0) { app.ack(chat.id, sent.seq); withContext(Dispatchers.IO) { runCatching { app.api.markRead(chat.id, sent.seq) } } }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as an error.
        throw e
    } catch (e: Exception) { setThreadError(err, uiMessage(e)) }
}
