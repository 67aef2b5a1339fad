/*
 * Loads every chat on the IO dispatcher as forward targets, then records which message is being
 * forwarded; any failure goes to err.
 */
package corp.mesendzher

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickForwardTargets(
    app: MesendzherApp,
    m: MsgRow,
    forwardTargets: MutableState<List<ChatRow>>,
    forwardPick: MutableState<MsgRow>,
    err: MutableState<String>,
) {
    try {
        val all = withContext(Dispatchers.IO) { app.api.chats() }
        forwardTargets.value = all
        // Set only after the chats load, so a failed fetch leaves the previous pick unchanged.
        forwardPick.value = m
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        err.value = uiMessage(e)
    }
}
