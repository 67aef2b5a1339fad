/*
 * Returns the downloaded avatar path for a user, or an empty string if the download throws.
 */
package corp.mesendzher

import android.content.Context

suspend fun userAvatarPath(app: MesendzherApp, context: Context, uid: String): String = try {
    app.api.downloadAvatar(context, uid)
} catch (e: Throwable) {
    ""
}
