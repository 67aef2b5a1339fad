/*
 * Shows the full-screen screen for one incoming call. The screen closes in one of four ways:
 * accept, decline, a poll that finds the call gone, or a call-ended event from the event stream.
 * Every path marks the call ignored in the app, clears the service's call notification and sound,
 * and then posts finish to the main thread. The watching flag tells the poll thread to stop, and
 * accept, decline and onDestroy clear it and stop the event stream.
 */
package corp.mesendzher

import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity

// Экран входящего звонка: принять или отклонить.
// Состояние живёт в самом intent (callId/fromName передаются в extras).
class IncomingActivity : ComponentActivity() {
    /**
     * Worker threads post finish and startActivity through this main-looper handler, because those
     * calls must run on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    // Пока true — фоновый опрос следит, не пропал ли звонок.
    private var watching = true
    // Поток событий listenEnded; останавливаем вместе с опросом.
    private var signal: EventStream? = null
    /**
     * The call id is read again from the intent each time it is used. A missing extra gives an
     * empty string, which the hangup request then skips.
     */
    private val callId: String get() = intent.getStringExtra("callId") ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On Android 8.1 and later these methods show the screen over the lock screen and turn the
        // display on. The deprecated flags below are also set, to cover older versions and to keep
        // the screen on while it is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        }
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setContentView(R.layout.activity_incoming)

        val from = intent.getStringExtra("fromName") ?: ""
        findViewById<TextView>(R.id.who).text =
            if (from.isBlank()) "входящий вызов" else from

        val app = application as MesendzherApp
        findViewById<Button>(R.id.btnAccept).setOnClickListener { accept(app, from) }
        findViewById<Button>(R.id.btnDecline).setOnClickListener {
            // The poll is stopped first, so it cannot also close the screen while the hangup
            // request is still running.
            watching = false; signal?.stop()
            val id = callId
            app.ignoreCall(id)
            IncomingWatchService.clearIncoming(this)
            // Экран закрываем после попытки /hangup.
            Thread {
                // Errors from the hangup request are swallowed, so the screen always closes.
                try { if (id.isNotBlank()) app.api.hangup(id) } catch (_: Throwable) {}
                main.post { if (!isFinishing) finish() }
            }.start()
        }
        watchGone(app)
        listenEnded(app)
    }

    override fun onResume() {
        super.onResume()
        // The screen is already visible, so the call notification is dropped. The service is
        // started again so it keeps waiting.
        getSystemService(NotificationManager::class.java)
            .cancel(IncomingWatchService.CALL_ID)
        IncomingWatchService.start(this)
    }

    private fun accept(app: MesendzherApp, fromName: String) {
        // Ringing is cleared before the accept request, so the sound stops at once even when the
        // request is slow.
        watching = false; signal?.stop()
        app.ignoreCall(callId)
        IncomingWatchService.clearIncoming(this)
        val id = callId
        Thread {
            try {
                val j = app.api.acceptCall(id)
                main.post {
                    // CallActivity gets the connection data returned by acceptCall and the
                    // caller's name as title. The other extras are fixed: kind p2p, camera
                    // allowed, no waiting for the peer.
                    startActivity(
                        Intent(this, CallActivity::class.java)
                            .putExtra("url", j.url)
                            .putExtra("token", j.token)
                            .putExtra("callId", j.callId)
                            .putExtra("title", fromName)
                            .putExtra("kind", "p2p")
                            .putExtra("canCamera", true)
                            .putExtra("waitPeer", false)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    )
                    finish()
                }
            } catch (_: Exception) {
                // Не вышло принять — просто закрываемся.
                main.post { finish() }
            }
        }.start()
    }

    // Опрашиваем входящий звонок: если нашего callId больше нет или звонок завершён —
    // закрываем экран.
    private fun watchGone(app: MesendzherApp) {
        val id = callId
        Thread {
            while (watching && !isFinishing) {
                try { Thread.sleep(700) } catch (_: InterruptedException) { return@Thread }
                // A failed request gives null, which counts as no incoming call and also closes
                // the screen. For example, if this screen shows call A and the server now reports
                // call B, the ids differ and the screen closes. A poll that returns after accept or
                // decline leaves the next call's ringing alone.
                val cur = try { app.api.incomingCall() } catch (_: Throwable) { null }
                if (watching && (cur == null || cur.callId != id || app.isEndedCall(id))) {
                    app.ignoreCall(id)
                    IncomingWatchService.clearIncoming(app)
                    main.post { if (!isFinishing) finish() }
                    break
                }
            }
        }.apply { isDaemon = true; start() }
    }

    // Событие CallEnded: закрыть сразу, не дожидаясь опроса watchGone.
    private fun listenEnded(app: MesendzherApp) {
        val id = callId
        val stream = EventStream(app.session).also { signal = it }
        Thread {
            stream.listen { ev ->
                if (ev is ServerEvent.CallEnded && (ev.callId == id || ev.callId.isBlank())) {
                    app.ignoreCall(id)
                    IncomingWatchService.clearIncoming(app)
                    main.post { if (!isFinishing) finish() }
                    stream.stop()
                }
            }
        }.apply { isDaemon = true; start() }
    }

    override fun onDestroy() {
        // The poll thread sees this at its next check, at most about 700 ms later.
        watching = false; signal?.stop()
        IncomingWatchService.clearIncoming(this)
        super.onDestroy()
    }
}
