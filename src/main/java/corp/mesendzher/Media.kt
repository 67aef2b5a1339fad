package corp.mesendzher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/** Снимок камерой в capFile: uri через FileProvider, затем TakePicture. */
fun launchCamera(capFile: File, ctx: Context, takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>, err: MutableState<String>) {
    try {
        capFile.parentFile?.mkdirs()
        takePictureLauncher.launch(FileProvider.getUriForFile(ctx, ctx.packageName + ".files", capFile))
    } catch (e: Exception) {
        err.value = uiMessage(e)
    }
}

/** Байты вложения; картинка перекодируется в JPEG (sendThreadMessage подписывает её image/jpeg). */
fun packAttachment(ctx: Context, uri: Uri, mime: String): ByteArray {
    val raw = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Не удалось прочитать файл")
    if (!mime.startsWith("image/")) return raw
    val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: throw IOException("Не удалось прочитать изображение")
    return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}
