/*
 * Downloads the APK into a file and reports progress to a Compose state.
 */
package corp.mesendzher

import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal suspend fun downloadApkWithProgress(app: MesendzherApp, apk: File, loadFrac: androidx.compose.runtime.MutableState<Float>) {
    app.api.downloadApk(apk) { f ->
        // Each update goes through a new coroutine on the main dispatcher.
        MainScope().launch { loadFrac.value = f }
    }
}
