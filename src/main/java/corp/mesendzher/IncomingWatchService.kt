/*
 * Runs as a foreground service that polls for an incoming call every 700 ms on one daemon thread.
 * When a new call id appears, ring shows a full-screen call notification, wakes the screen, opens
 * IncomingActivity and starts the ringtone. When the call goes away, clearIncoming removes the
 * call notification and the sound. Both the waiting notification and the call notification are
 * shown in the foreground slot WATCH_ID. Every clearIncoming calls start, which runs
 * onStartCommand again, and that puts the waiting notification back.
 */
package corp.mesendzher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

// Foreground-служба «держим приложение живым, пока ждём звонков»: опрашивает входящий звонок
// и, увидев новый, показывает полноэкранное уведомление и поднимает IncomingActivity.
class IncomingWatchService : Service() {

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * This flag is written on the main thread and read by the poll thread, so it is volatile.
     */
    @Volatile private var running = false
    /**
     * Holds the wake lock from the latest ring. A new ring replaces it, and onDestroy releases it.
     */
    private var wake: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_WATCH, "РубежКом в сети", NotificationManager.IMPORTANCE_LOW)
        )
        // The call channel has no sound of its own because the ringtone comes from IncomingSound.
        // It keeps vibration, bypasses Do Not Disturb and is shown on the lock screen.
        nm.createNotificationChannel(
            NotificationChannel(CH_CALL, "Входящие вызовы", NotificationManager.IMPORTANCE_HIGH).apply {
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                setBypassDnd(true)
                setSound(null, null)
                enableVibration(true)
            }
        )
        // These checks run each time the service is created. Each one opens settings only when the
        // permission is missing.
        askBattery()
        askFullScreen()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After startForegroundService, the service must call startForeground on every start. This
        // call also swaps the call notification in WATCH_ID back to the waiting notification.
        showWatch()
        // clearIncoming starts the service again and again, so this guard keeps it to a single
        // poll thread.
        if (!running) {
            running = true
            Thread { loop() }.apply { isDaemon = true; name = "rk-incoming" }.start()
        }
        // START_STICKY lets the system recreate the service after it is killed. The intent may
        // then be null, and it is not used here.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        try { wake?.release() } catch (_: Throwable) {}
        super.onDestroy()
    }

    // Опрашиваем входящий звонок раз в 700 мс. Новый звонок → ring(). Звонок пропал →
    // снимаем уведомление и звук (служба остаётся, ждёт следующий).
    private fun loop() {
        val app = application as MesendzherApp
        // Holds the id of the call that is ringing now; empty means none. Example: poll sees A,
        // ring; sees A again, nothing happens; sees no call, clear and reset; sees A later (not
        // ended), it rings again.
        var ringingId = ""
        while (running) {
            try { Thread.sleep(700) } catch (_: InterruptedException) { return }
            // While logged out, the loop skips polling and keeps ringingId unchanged.
            if (!app.session.loggedIn) continue
            val inc = try { app.api.incomingCall() } catch (_: Throwable) { null }
            val callId = inc?.callId ?: ""
            // A call the app marks as ended counts as gone, even if the server still reports it.
            if (callId.isBlank() || app.isEndedCall(callId)) {
                // Нет живого звонка — ринг (если был) снят. Следующий новый поднимет экран заново.
                if (ringingId.isNotBlank()) {
                    ringingId = ""
                    clearIncoming(this)
                }
                continue
            }
            // Only a change of id rings. If the call switches from A to B, B rings without A being
            // cleared first.
            if (callId != ringingId) {
                ringingId = callId
                ring(inc!!)
            }
        }
    }

    private fun ring(inc: IncomingCall) {
        val app = application as MesendzherApp
        // Экран звонка поднимаем двумя путями: полноэкранным уведомлением и прямым startActivity.
        val intent = incomingIntent(this, inc.callId, inc.fromName)
        // All rings use the same request code, so FLAG_UPDATE_CURRENT puts the newest call's
        // extras into the pending intent.
        val pi = PendingIntent.getActivity(this, 41, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val n = NotificationCompat.Builder(this, CH_CALL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Входящий звонок")
            .setContentText(inc.fromName.ifBlank { "РубежКом" })
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(pi, true)
            .setContentIntent(pi)
            .setOngoing(true)
            .setAutoCancel(false)
            .build()
        // The call notification goes into the foreground slot WATCH_ID and is also posted as
        // CALL_ID. IncomingActivity and clearIncoming cancel CALL_ID.
        showForeground(n)
        getSystemService(NotificationManager::class.java).notify(CALL_ID, n)

        // Будим экран на 30 секунд.
        val pm = getSystemService(PowerManager::class.java)
        // The old wake lock is released first, so locks from earlier rings do not pile up.
        try { wake?.release() } catch (_: Throwable) {}
        wake = pm.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or
                PowerManager.ON_AFTER_RELEASE, "rubezhkom:ring"
        ).apply { acquire(30_000) }

        // The activity is also started directly. The system may block activity starts from the
        // background, and then the full-screen notification is the only way the screen appears.
        startActivity(intent)

        // Errors from the sound are ignored, so they cannot stop the poll thread.
        runCatching { app.incomingSound.start() }
    }

    private fun showWatch() {
        showForeground(watchNotification())
    }

    /**
     * Both notifications use WATCH_ID, so each call replaces the foreground notification in place.
     */
    private fun showForeground(n: android.app.Notification) {
        // Android 14+ требует явно указать тип foreground-службы.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(WATCH_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(WATCH_ID, n)
        }
    }

    private fun watchNotification(): android.app.Notification =
        NotificationCompat.Builder(this, CH_WATCH)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("РубежКом")
            .setContentText("ожидание вызовов")
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    // Просим исключить приложение из оптимизации батареи (системный диалог).
    private fun askBattery() {
        val pm = getSystemService(PowerManager::class.java)
        // The system dialog is shown only while the app is not yet exempt from battery
        // optimization.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            try {
                startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:$packageName"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Throwable) {}
        }
    }

    // Android 14+: если полноэкранные уведомления запрещены — открываем их настройку.
    private fun askFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val nm = getSystemService(NotificationManager::class.java)
            // canUseFullScreenIntent exists only from Android 14, which is why the version check
            // comes first.
            if (!nm.canUseFullScreenIntent()) {
                try {
                    startActivity(
                        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                            .setData(Uri.parse("package:$packageName"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: Throwable) {}
            }
        }
    }

    companion object {
        const val CH_WATCH = "rk_watch"
        const val CH_CALL = "rk_incoming_fs"
        /**
         * WATCH_ID is the foreground notification id. CALL_ID is the separate id of the call
         * notification, which is cancelled on its own.
         */
        const val WATCH_ID = 42
        const val CALL_ID = 43

        // Intent экрана входящего звонка; callId и имя передаются в extras.
        fun incomingIntent(ctx: android.content.Context, callId: String, fromName: String): Intent =
            Intent(ctx, IncomingActivity::class.java)
                .putExtra("callId", callId)
                .putExtra("fromName", fromName)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                )

        /**
         * A start through startForegroundService requires the service to call startForeground,
         * which onStartCommand does through showWatch.
         */
        fun start(ctx: Context) = ContextCompat.startForegroundService(
            ctx, Intent(ctx, IncomingWatchService::class.java)
        )

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, IncomingWatchService::class.java))
        }

        // Снимаем уведомление и звук звонка. Служба при этом остаётся —
        // она держит приложение foreground в ожидании следующего звонка.
        fun clearIncoming(ctx: Context) {
            // Cancelling CALL_ID removes only the posted copy of the call notification. The copy
            // in WATCH_ID is replaced when start runs onStartCommand again.
            ctx.getSystemService(NotificationManager::class.java).cancel(CALL_ID)
            (ctx.applicationContext as? MesendzherApp)?.incomingSound?.stop()
            start(ctx)
        }
    }
}
