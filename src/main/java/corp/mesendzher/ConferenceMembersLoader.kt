/*
 * Works as a plain click callback that runs work in the background: invoking it records the
 * selected conference at once, then launches a coroutine in the given scope that fetches members
 * on the IO dispatcher and publishes them to the shared list.
 */
package corp.mesendzher

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Marks [c] in [membersOf], then loads its members via [ApiClient.conferenceMembers] into [memberList].
 * Cancellation is rethrown; other failures put their message into [err].
 */
internal class ConferenceMembersLoader(
    private val c: ApiClient.ConfRow,
    private val scope: CoroutineScope,
    private val membersOf: MutableState<ApiClient.ConfRow?>,
    private val app: MesendzherApp,
    private val memberList: MutableState<List<ApiClient.UserRow>>,
    private val err: MutableState<String?>,
) : () -> Unit {
    suspend fun load(): List<ApiClient.UserRow> {
        return app.api.conferenceMembers(c.id)
    }

    override fun invoke() {
        // This is set before the launch, so membersOf changes immediately while memberList keeps
        // its previous contents until the fetch completes or fails.
        membersOf.value = c
        scope.launch {
            try {
                memberList.value = withContext(Dispatchers.IO) { load() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                err.value = e.message
            }
        }
    }
}
