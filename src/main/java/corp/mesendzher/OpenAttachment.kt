/*
 * Asks the app's api to open one attachment, passing its id and name.
 */
package corp.mesendzher

import android.content.Context

suspend fun openAttachment(app: MesendzherApp, ctx: Context, att: FileInfo) {
    app.api.openFile(ctx, att.id, att.name)
}
