package corp.mesendzher

import android.content.Context

/** Путь к загруженному в кэш файлу (исключения идут вызывающему). */
internal class AttachmentCachePathLoader(
    private val app: MesendzherApp,
    private val ctx: Context,
    private val att: FileInfo,
) {
    /**
     * Exceptions from the API call propagate, so the caller can show them.
     */
    suspend operator fun invoke(): String? =
        app.api.cacheFile(ctx, att.id).absolutePath
}
