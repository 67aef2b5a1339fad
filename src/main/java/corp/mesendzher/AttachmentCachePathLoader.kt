package corp.mesendzher

import android.content.Context

/** Путь к загруженному в кэш файлу (исключения проглатываются). */
internal class AttachmentCachePathLoader(
    private val app: MesendzherApp,
    private val ctx: Context,
    private val att: FileInfo,
) {
    /**
     * Any exception from the API call yields null instead of propagating.
     */
    suspend operator fun invoke(): String? =
        runCatching { app.api.cacheFile(ctx, att.id).absolutePath }.getOrNull()
}
