/*
 * A suspend callable that invites only user u to the conference on the IO dispatcher, then
 * refreshes memberList from the server; cancellation is rethrown and other failures set err to
 * their message.
 */
package corp.mesendzher

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UserInviteJob(
    private val app: MesendzherApp,
    private val conf: ApiClient.ConfRow,
    private val u: ApiClient.UserRow,
    private val memberList: MutableState<List<ApiClient.UserRow>>,
    private val err: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            withContext(Dispatchers.IO) { app.api.inviteConference(conf.id, listOf(u.id)) }
            // Skipped when the invite throws, which leaves the old list in place.
            memberList.value = withContext(Dispatchers.IO) { app.api.conferenceMembers(conf.id) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            err.value = e.message
        }
    }
}
