/*
 * When invoked, starts a coroutine in scope that asks the API to join the conference on the IO
 * dispatcher. It then opens CallActivity with the returned url, token, call id and camera flag,
 * plus the conference's title, id and creator as extras. Failures other than cancellation set err
 * to their message.
 */
package corp.mesendzher

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class JoinConferenceLauncher(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val conf: ApiClient.ConfRow,
    private val app: MesendzherApp,
    private val err: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val j = withContext(Dispatchers.IO) { app.api.joinConference(conf.id) }
                // This runs after withContext returns, so it is on the scope's own dispatcher
                // rather than IO; it is skipped if joining throws.
                ctx.startActivity(
                    Intent(ctx, CallActivity::class.java)
                        .putExtra("url", j.url)
                        .putExtra("token", j.token)
                        .putExtra("callId", j.callId)
                        .putExtra("title", conf.title)
                        .putExtra("kind", "conference")
                        .putExtra("canCamera", j.canCamera)
                        .putExtra("conferenceId", conf.id)
                        .putExtra("createdBy", conf.createdBy),
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancelling scope ends the launch instead of reporting an error.
                throw e
            } catch (e: Exception) {
                err.value = e.message
            }
        }
    }
}
