package corp.mesendzher

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Открытие вложения в IO-потоке; ошибки игнорируются. */
internal class AttachmentOpenAttempt(
    private val app: MesendzherApp,
    private val ctx: Context,
    private val att: FileInfo,
) {
    suspend operator fun invoke() {
        // The Result is dropped, so a failed open stays silent to the caller.
        runCatching { withContext(Dispatchers.IO) { AttachmentOpener(app, ctx, att)() } }
    }
}
