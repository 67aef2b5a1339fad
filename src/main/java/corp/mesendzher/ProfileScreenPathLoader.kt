package corp.mesendzher

import android.content.Context

suspend fun profileScreenPathLoader(app: MesendzherApp, ctx: Context, myId: String): String {
    // Result is ignored; a failure here does not stop the avatar download.
    runCatching { app.api.getMe() }
    // Any download failure yields an empty path instead of an exception.
    return runCatching { app.api.downloadAvatar(ctx, myId) }.getOrDefault("")
}
