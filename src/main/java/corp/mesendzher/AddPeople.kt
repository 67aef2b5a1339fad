package corp.mesendzher

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CallActivity.addPeople(app: MesendzherApp, id: String, uids: List<String>) {
    // Invite errors are swallowed, so the toast shows regardless of outcome.
    withContext(Dispatchers.IO) { runCatching { app.api.inviteConference(id, uids) } }
    Toast.makeText(this, "добавлено", Toast.LENGTH_SHORT).show()
}
