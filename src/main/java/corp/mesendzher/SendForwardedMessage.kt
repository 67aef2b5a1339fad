/*
 * Sends a message's text to chat c with a forwarding prefix, making the call on the IO dispatcher.
 * After the send returns, it shows a short toast naming the target chat. Errors other than
 * cancellation are written to err.
 */
package corp.mesendzher

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendForwardedMessage(
    src: MsgRow,
    ctx: Context,
    c: ChatRow,
    app: MesendzherApp,
    err: MutableState<String?>,
) {
    try {
        val forwardedText = "Переслано: ${src.text}"
        withContext(Dispatchers.IO) { app.api.send(c.id, forwardedText) }
        Toast.makeText(ctx, "Отправлено в «${c.title}»", Toast.LENGTH_SHORT).show()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        err.value = e.uiMessage()
    }
}
