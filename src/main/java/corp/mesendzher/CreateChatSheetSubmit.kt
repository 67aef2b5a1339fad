/*
 * Submits the create-chat sheet: the request runs on the IO dispatcher, the sheet closes only
 * after it succeeds, and other failures become text in err.
 */
package corp.mesendzher

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createChatSheetSubmit(onClose: () -> Unit, app: MesendzherApp, spaceId: String, title: MutableState<String>, vis: MutableState<String>, picked: MutableState<Set<String>>, err: MutableState<String>) {
                        try {
                            // The returned chat is discarded; only success or failure matters
                            // here.
                            withContext(Dispatchers.IO) { createChatSheetCreateChat(app, spaceId, title, vis, picked) }
                            onClose()
                        } catch (e: CancellationException) {
                            // Rethrown so cancellation is not reported as an error.
                            throw e
                        } catch (e: Exception) {
                            err.value = uiMessage(e)
                        }
                    }
