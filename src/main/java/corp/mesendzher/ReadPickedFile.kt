/*
 * Copies uri's content into a cache file named with the current time and returns that file's path.
 * If no input stream opens, nothing is written, but the path is still returned.
 */
package corp.mesendzher

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileOutputStream

fun readPickedFile(ctx: Context, cr: ContentResolver, uri: Uri): String {
    val f = File(ctx.cacheDir, "pending_" + System.currentTimeMillis())
    cr.openInputStream(uri)?.use { inp -> FileOutputStream(f).use { out -> inp.copyTo(out) } }
    return f.absolutePath
}
