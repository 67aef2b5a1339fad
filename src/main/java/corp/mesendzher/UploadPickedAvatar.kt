/*
 * Reads the whole file into memory and uploads its bytes on the IO dispatcher, and runCatching
 * discards any failure.
 */
package corp.mesendzher

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadPickedAvatar(app: MesendzherApp, file: File) {
    // Upload failures are ignored
    runCatching {
        withContext(Dispatchers.IO) {
            app.api.uploadAvatar(file.readBytes())
        }
    }
}
