/*
 * A suspend callable that sends invites for ids to the conference on the IO dispatcher, then
 * reloads the conference's members into memberList and sets inviteOpen to false; any other
 * exception puts its message in err.
 */
package corp.mesendzher

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConferenceInviteJob(
    private val app: MesendzherApp,
    private val conf: ApiClient.ConfRow,
    private val ids: List<String>,
    private val memberList: MutableState<List<ApiClient.UserRow>>,
    private val inviteOpen: MutableState<Boolean>,
    private val err: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            withContext(Dispatchers.IO) { ConferenceInviteTask(app, conf, ids).invite() }
            // Runs only after the invite succeeds, so on failure the old list stays and inviteOpen
            // remains unchanged.
            memberList.value = withContext(Dispatchers.IO) { app.api.conferenceMembers(conf.id) }
            inviteOpen.value = false
        } catch (e: CancellationException) {
            // Rethrown so that cancellation still stops the coroutine rather than appearing as an
            // error message.
            throw e
        } catch (e: Exception) {
            err.value = e.message
        }
    }
}
