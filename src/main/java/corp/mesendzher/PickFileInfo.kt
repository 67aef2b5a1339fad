/*
 * Turns a picked content Uri into a display name, a MIME type and a cached copy's path, then
 * stores all of them in the caller's pending states. Any failure other than cancellation goes to
 * err instead.
 */
package corp.mesendzher

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickFileInfo(
    ctx: Context,
    uri: Uri,
    pendingUri: MutableState<Uri?>,
    pendingName: MutableState<String?>,
    pendingMime: MutableState<String?>,
    pendingPath: MutableState<String?>,
    err: MutableState<String?>,
) {
    try {
        val cr = ctx.contentResolver
        var name = "файл"
        cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) name = c.getString(0) ?: name }
        val mime = cr.getType(uri) ?: "application/octet-stream"
        // The copy runs on the IO dispatcher. The pending states are set only after it returns, so
        // a failed copy leaves all of them unchanged.
        val path = withContext(Dispatchers.IO) { readPickedFile(ctx, cr, uri) }
        pendingUri.value = uri
        pendingName.value = name
        pendingMime.value = mime
        pendingPath.value = path
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        err.value = e.uiMessage()
    }
}
