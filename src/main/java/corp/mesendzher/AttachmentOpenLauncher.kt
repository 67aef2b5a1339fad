/*
 * Turns attachment opening into a plain no-argument callback: each call launches a new coroutine
 * in the given scope that runs one open attempt.
 */
package corp.mesendzher

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Запуск открытия вложения из UI-коллбэка. */
internal class AttachmentOpenLauncher(
    private val scope: CoroutineScope,
    private val app: MesendzherApp,
    private val ctx: Context,
    private val att: FileInfo,
) : () -> Unit {
    override fun invoke() {
        scope.launch { AttachmentOpenAttempt(app, ctx, att)() }
    }
}
