/*
 * Fetches one attachment into the cache on the IO dispatcher and drops the returned path. Any
 * failure other than cancellation becomes a UI message in the shared error state.
 */
package corp.mesendzher

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Фоновая загрузка вложения в кэш с передачей сообщения об ошибке в UI. */
internal class AttachmentFetchCoroutine(
    private val app: MesendzherApp,
    private val ctx: Context,
    private val att: FileInfo,
    private val err: MutableState<String>,
) {
    suspend operator fun invoke() {
        try {
            withContext(Dispatchers.IO) { AttachmentCachePathLoader(app, ctx, att)() }
        } catch (e: CancellationException) {
            // Cancellation must propagate rather than turn into an error message.
            throw e
        } catch (e: Exception) {
            err.value = uiMessage(e)
        }
    }
}
