/*
 * Loads users on the IO dispatcher into the shared user state; on failure the list keeps its
 * previous value and the exception message goes to the error state.
 */
package corp.mesendzher

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class UsersLoadTask(
    private val app: MesendzherApp,
    private val allUsers: MutableState<List<ApiClient.UserRow>>,
    private val err: MutableState<String?>
) {
    suspend fun run() {
        try {
            allUsers.value = withContext(Dispatchers.IO) { UsersLoader(app).load() }
        } catch (e: CancellationException) {
            // cancellation must propagate instead of being shown as an error
            throw e
        } catch (e: Exception) {
            err.value = e.message
        }
    }
}
