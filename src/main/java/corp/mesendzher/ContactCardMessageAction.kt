/*
 * Loads the contact's chat on the IO dispatcher, then passes it to onMessage; any failure other
 * than cancellation becomes text in err instead.
 */
package corp.mesendzher

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun contactCardMessageAction(onMessage: (ChatRow) -> Unit, app: MesendzherApp, u: ApiClient.UserRow, err: MutableState<String>) {
                        try {
                            val chat = withContext(Dispatchers.IO) { loadContactChat(app, u) }
                            onMessage(chat)
                        } catch (e: CancellationException) {
                            // Rethrown so cancellation still stops the coroutine rather than
                            // showing as an error.
                            throw e
                        } catch (e: Exception) {
                            err.value = uiMessage(e)
                        }
                    }
