/*
 * Asks the API to open the attachment by its id and name, and exceptions reach the caller.
 */
package corp.mesendzher

import android.content.Context

/** Открытие файла через API. */
internal class AttachmentOpener(
    private val app: MesendzherApp,
    private val ctx: Context,
    private val att: FileInfo,
) {
    suspend operator fun invoke() {
        app.api.openFile(ctx, att.id, att.name)
    }
}
