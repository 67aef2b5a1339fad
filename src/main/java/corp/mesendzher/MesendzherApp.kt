package corp.mesendzher

import android.app.Activity
import android.app.Application
import android.os.Bundle

class MesendzherApp : Application() {
    lateinit var session: SessionStore
        private set
    lateinit var api: ApiClient
        private set
    lateinit var incomingSound: IncomingSound
        private set
    lateinit var notifier: Notifier
        private set

    /** id чата, открытого на весь экран (чтобы по нему не слать уведомления). */
    @Volatile var currentChatId: String? = null

    /** Процесс на переднем плане (кто‑то из активити видимый). */
    @Volatile var inForeground: Boolean = false
        private set
    private var startedCount = 0

    /** Последний подтверждённый (ack) server_seq по чату; хранится максимум. */
    val ackedSeq = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /**
     * merge keeps the larger value, so a late or repeated ack never lowers the mark: acks 7 then 5
     * leave 7.
     */
    fun ack(chatId: String, seq: Long) { ackedSeq.merge(chatId, seq) { a, b -> maxOf(a, b) } }

    // Звонки, завершённые на этом устройстве: их повторные события игнорируются.
    private val endedCalls: MutableSet<String> =
        java.util.concurrent.ConcurrentHashMap.newKeySet()
    /**
     * Blank ids are never stored and never reported as ended.
     */
    fun ignoreCall(callId: String) { if (callId.isNotBlank()) endedCalls.add(callId) }
    fun isEndedCall(callId: String) = callId.isNotBlank() && callId in endedCalls

    override fun onCreate() {
        super.onCreate()
        session = SessionStore(this)
        api = ApiClient(session)
        incomingSound = IncomingSound(this)
        notifier = Notifier(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // startedCount counts activities started but not yet stopped; it stays above zero
            // during a switch between activities.
            override fun onActivityStarted(a: Activity) { startedCount++; inForeground = true }
            override fun onActivityStopped(a: Activity) {
                // Clamped so an unmatched stop cannot push the count negative.
                startedCount = (startedCount - 1).coerceAtLeast(0)
                inForeground = startedCount > 0
            }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        if (session.loggedIn) IncomingWatchService.start(this)

        // Фоновый опрос списка чатов каждые 4 с для уведомлений о новых сообщениях.
        // Daemon thread, so it never keeps the process alive; the loop exits only on interrupt
        // during sleep.
        Thread({
            while (true) {
                try { Thread.sleep(4000) } catch (e: InterruptedException) { break }
                // While logged out, polling is skipped but the loop keeps running.
                if (!session.loggedIn) continue
                // A failed fetch skips this round, so Notifier markers stay unchanged.
                val chats = runCatching { api.chats() }.getOrNull() ?: continue
                notifier.consider(chats, currentChatId, session.notifyEnabled)
            }
        }, "chat-watch").apply { isDaemon = true; start() }
    }
}
