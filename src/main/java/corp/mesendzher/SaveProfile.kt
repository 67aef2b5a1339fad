/*
 * Sends the three profile values to the server on the IO dispatcher. Only after that call returns
 * does it copy them into the session and set saved. Any other failure is turned into a message in
 * err, and the session and saved stay unchanged.
 */
package corp.mesendzher

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveProfile(
    app: MesendzherApp,
    name: MutableState<String>,
    phoneW: MutableState<String>,
    phoneM: MutableState<String>,
    saved: MutableState<Boolean>,
    err: MutableState<String>,
) {
    try {
        // The network call runs off the caller's dispatcher.
        withContext(Dispatchers.IO) {
            app.api.updateProfile(name.value, phoneW.value, phoneM.value)
        }
        app.session.displayName = name.value
        app.session.phoneWork = phoneW.value
        app.session.phoneMobile = phoneM.value
        saved.value = true
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of being shown as an error
        throw e
    } catch (e: Exception) {
        // uiMessage turns the exception into text for the UI.
        err.value = uiMessage(e)
    }
}
