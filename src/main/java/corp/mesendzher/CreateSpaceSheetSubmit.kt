/*
 * Submits the create-space sheet: the request runs on the IO dispatcher, the sheet closes only
 * after it succeeds, and other failures become text in err.
 */
package corp.mesendzher

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createSpaceSheetSubmit(onClose: () -> Unit, app: MesendzherApp, title: MutableState<String>, desc: MutableState<String>, picked: MutableState<Set<String>>, err: MutableState<String>) {
                        try {
                            withContext(Dispatchers.IO) { createSpaceSheetCreateSpace(app, title, desc, picked) }
                            onClose()
                        } catch (e: CancellationException) {
                            // Rethrown so cancelling the coroutine is not reported as an error.
                            throw e
                        } catch (e: Exception) {
                            err.value = uiMessage(e)
                        }
                    }
