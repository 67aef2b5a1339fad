/*
 * Opens one attachment through the API on the IO dispatcher. A failure other than cancellation is
 * shown as a short toast instead of reaching the caller.
 */
package corp.mesendzher

import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Открытие вложения в IO-потоке; ошибка показывается всплывающим сообщением. */
internal class AttachmentOpenAttempt(
    private val app: MesendzherApp,
    private val ctx: Context,
    private val att: FileInfo,
) {
    suspend operator fun invoke() {
        // Cancellation is rethrown so that the coroutine still stops.
        try { withContext(Dispatchers.IO) { AttachmentOpener(app, ctx, att)() } }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { Toast.makeText(ctx, uiMessage(e), Toast.LENGTH_SHORT).show() }
    }
}
