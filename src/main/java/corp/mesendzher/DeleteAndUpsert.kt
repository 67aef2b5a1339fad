/*
 * Deletes a message on the IO dispatcher, then merges the row the API returns into the thread
 * screen's quotes and rows; any failure shows up in err.
 */
package corp.mesendzher

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteAndUpsert(
    app: MesendzherApp,
    m: MsgRow,
    quotes: MutableState<Map<String, String>>,
    rows: MutableState<List<MsgRow>>,
    stickToEnd: MutableState<Boolean>,
    err: MutableState<String>,
) {
    try {
        val upd = withContext(Dispatchers.IO) { app.api.delete(m.id) }
        threadScreenUpsert(quotes, rows, stickToEnd, upd)
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled coroutine is not reported as an error.
        throw e
    } catch (e: Exception) {
        err.value = uiMessage(e)
    }
}
