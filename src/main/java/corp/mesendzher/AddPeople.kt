package corp.mesendzher

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CallActivity.addPeople(app: MesendzherApp, id: String, uids: List<String>) {
    // A failed invite shows its error instead of "добавлено".
    val r = withContext(Dispatchers.IO) { runCatching { app.api.inviteConference(id, uids) } }
    Toast.makeText(this, r.fold({ "добавлено" }, { uiMessage(it) }), Toast.LENGTH_SHORT).show()
}
