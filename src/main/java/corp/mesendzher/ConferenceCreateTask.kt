/*
 * Creates a conference off the main thread from the title and visibility states, then prepends the
 * returned row to the shared list; other failures put their message into the error state.
 */
package corp.mesendzher

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class ConferenceCreateTask(
    private val app: MesendzherApp,
    private val title: MutableState<String>,
    private val vis: MutableState<String>,
    private val rows: MutableState<List<ApiClient.ConfRow>>,
    private val err: MutableState<String?>
) {
    suspend fun run() {
        try {
            val c = withContext(Dispatchers.IO) {
                ConferenceCreator(app, title, vis).create()
            }
            // Prepending puts the new conference first, e.g. [A, B] becomes [C, A, B].
            rows.value = listOf(c) + rows.value
        } catch (e: CancellationException) {
            // cancellation must propagate instead of being shown as an error
            throw e
        } catch (e: Exception) {
            err.value = e.message
        }
    }
}
