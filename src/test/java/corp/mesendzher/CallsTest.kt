package corp.mesendzher

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Звонки, конференции, экран звонка и входящие (работы 14–18): anna в приложении, boris — через сервер. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule val rule = AppComposeRule()

    private fun waitText(t: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }
    private fun click(t: String) = rule.onNodeWithText(t).performClick()
    private fun count(t: String) = rule.onAllNodes(hasText(t)).fetchSemanticsNodes().size

    /** Крутим главный поток (и его часы) и корутины экранов Compose, пока [ok] не выполнится; не дольше 10 с. */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "не дождались" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Espresso.onIdle(); Thread.sleep(20)
        }
    }

    /** Следующий запущенный экран класса [cls] (прочие запуски пропускаем). */
    private fun started(app: Application, cls: Class<*>): Intent {
        var found: Intent? = null
        until { found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; found != null }
        return found!!
    }

    /** Открытые экраны: закрываем после теста, чтобы их потоки событий не мешали следующим. */
    private val opened = mutableListOf<ActivityController<*>>()
    private var shell: ActivityScenario<MainActivity>? = null
    private fun <T : Activity> open(cls: Class<T>, i: Intent): T = Robolectric.buildActivity(cls, i).also { opened += it }.setup().get()
    private fun launchShell() { shell = ActivityScenario.launch(MainActivity::class.java); waitText(" в сети") }
    @After fun close() {
        shell?.close()
        opened.forEach { c -> runCatching { c.pause() }; runCatching { c.stop() }; runCatching { c.destroy() } }
    }

    /** Экран, из которого приложение запускает звонок. */
    private val host by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private fun drainStarted(app: Application) { while (shadowOf(app).nextStartedActivity != null) Unit }

    private fun views(v: View?): List<View> = listOfNotNull(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(v: View?) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
    private fun find(v: View?, t: String) = views(v).firstOrNull { it is TextView && it.text.toString() == t }
    private fun dialogView(): View? = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.window?.decorView

    private fun bg(a: Activity, id: Int) = shadowOf(a.findViewById<View>(id).background).createdFromResId
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun incoming(u: String) = TestBackend.call(u, "GET", "/v1/calls/incoming").optJSONObject("incoming")

    /** Экран звонка по [intent] с микрофоном; ждём подключения и подписки на события комнаты. */
    private fun callScreen(app: Application, intent: Intent): Pair<CallActivity, Room> {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        LiveKit.lastRoom = null
        val a = open(CallActivity::class.java, intent)
        until { text(a, R.id.status) == "В эфире · трубка" && (LiveKit.lastRoom?.eventCollectors ?: 0) > 0 }
        return a to LiveKit.lastRoom!!
    }

    @Test fun job14_usersSearchDialAndAts() {
        val app = TestBackend.app("anna")
        launchShell()
        click("Звонки"); waitText("Борис Ветров")
        rule.onNodeWithText("Вера Орлова").assertExists()
        assertEquals(1, count("Анна Смирнова")) // себя в списке нет, только в шапке
        rule.onNodeWithText("Найти абонента").performTextInput("бор")
        gone("Вера Орлова")
        drainStarted(app)
        click("📞")
        val call = started(app, CallActivity::class.java)
        assertEquals("p2p", call.getStringExtra("kind"))
        assertTrue(call.getBooleanExtra("waitPeer", false))
        assertEquals("Борис Ветров", call.getStringExtra("title"))
        assertEquals(call.getStringExtra("callId"), incoming("boris")!!.getString("callId"))
        // АТС: пустое поле ничего не запускает, буквы отбрасываются.
        click("Позвонить"); Thread.sleep(300); rule.waitForIdle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(0, count("Номер должен состоять только из цифр"))
        rule.onNodeWithText("Номер АТС").performTextInput("12a34")
        rule.onNodeWithText("1234").assertExists()
        click("Позвонить")
        val sip = started(app, CallActivity::class.java)
        assertEquals("1234", sip.getStringExtra("title"))
        assertEquals("p2p", sip.getStringExtra("kind"))
        listOf(call, sip).forEach { TestBackend.call("anna", "POST", "/v1/calls/hangup", JSONObject().put("callId", it.getStringExtra("callId"))) }
    }

    @Test fun job15_conferencesCreateMembersInviteJoinOwnerOnly() {
        val app = TestBackend.app("anna")
        val borisConf = TestBackend.call("boris", "POST", "/v1/conferences", JSONObject().put("title", "Планёрка Бориса")).getString("conferenceId")
        launchShell()
        click("Конференции"); waitText("Планёрка Бориса")
        val before = count("Конференция")
        click("➕  Создать конференцию"); waitText("Новая конференция")
        click("Создать")
        rule.waitUntil(10_000) { count("Конференция") == before + 1 }
        val mine = TestBackend.call("anna", "GET", "/v1/conferences").getJSONArray("conferences")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.last { it.getString("title") == "Конференция" && it.getString("createdBy") == "anna" }
        val id = mine.getString("conferenceId")
        // Участники новой: только я.
        rule.onNode(hasText("Участники") and hasAnyAncestor(hasText("Конференция"))).performClick()
        waitText("Ведущий инженер")
        rule.onNodeWithText("Управлять").assertIsEnabled().performClick()
        waitText("Добавить участников"); waitText("Борис Ветров")
        click("Борис Ветров")
        waitText("Борис Ветров  · уже")
        click("Закрыть")
        waitText("Руководитель отдела продаж")
        val members = TestBackend.call("anna", "GET", "/v1/conferences/$id/members").getJSONArray("members")
        assertEquals(listOf("anna", "boris"), (0 until members.length()).map { members.getJSONObject(it).getString("userId") })
        click("Готово")
        // Вход: экран звонка-конференции.
        drainStarted(app)
        click("Конференция")
        val join = started(app, CallActivity::class.java)
        assertEquals("conference", join.getStringExtra("kind"))
        assertEquals(id, join.getStringExtra("conferenceId"))
        assertEquals("anna", join.getStringExtra("createdBy"))
        // Поиск; чужая конференция: «Управлять» недоступна.
        rule.onNodeWithText("Найти конференцию").performTextInput("планёрка")
        gone("Конференция")
        click("Участники")
        waitText("Участники · Планёрка Бориса")
        rule.onNodeWithText("Управлять").assertIsNotEnabled()
        waitText("Руководитель отдела продаж")
        assertEquals(1, TestBackend.call("anna", "GET", "/v1/conferences/$borisConf/members").getJSONArray("members").length())
    }

    @Test fun job16_callScreenConnectButtonsHangupAndEnded() {
        val app = TestBackend.app("anna")
        val boris = app.api.users().first { it.id == "boris" }
        fun dial(): Intent { runBlocking { callUser(host, app, boris) { throw AssertionError(it) } }; return started(app, CallActivity::class.java) }
        val (a, room) = callScreen(app, dial())
        val callId = a.intent.getStringExtra("callId")!!
        assertEquals("Борис Ветров", text(a, R.id.title))
        assertEquals("Сейчас в эфире: 1", text(a, R.id.people))
        assertTrue(room.localParticipant.microphoneOn)
        assertTrue(a.tones.gen != null)
        room.addRemote("boris")
        until { a.tones.gen == null && text(a, R.id.people) == "Сейчас в эфире: 2" }
        // Кнопки: микрофон, динамик/трубка, камера.
        assertEquals(R.drawable.circle_green, bg(a, R.id.btnMic))
        a.findViewById<Button>(R.id.btnMic).performClick()
        until { !room.localParticipant.microphoneOn }
        assertEquals(R.drawable.circle_red, bg(a, R.id.btnMic))
        assertEquals(R.drawable.circle_green, bg(a, R.id.btnEar))
        a.findViewById<Button>(R.id.btnSpeaker).performClick()
        assertEquals(R.drawable.circle_green, bg(a, R.id.btnSpeaker))
        assertEquals(R.drawable.circle_gray, bg(a, R.id.btnEar))
        val am = a.getSystemService(android.media.AudioManager::class.java)
        assertTrue(am.isSpeakerphoneOn)
        a.findViewById<Button>(R.id.btnCam).performClick()
        until { room.localParticipant.cameraOn && bg(a, R.id.btnCam) == R.drawable.circle_green }
        // Отбой: экран закрыт, на сервере звонок завершён.
        assertEquals(callId, incoming("boris")!!.getString("callId"))
        a.findViewById<Button>(R.id.btnHang).performClick()
        assertTrue(a.isFinishing)
        until { incoming("boris")?.optString("callId") != callId }
        // Экран закрыт: режим и динамик отданы системе.
        opened.first().pause().stop().destroy()
        assertEquals(android.media.AudioManager.MODE_NORMAL, am.mode)
        assertFalse(am.isSpeakerphoneOn)
        // Второй звонок: call.ended чужого звонка не закрывает экран, своего — закрывает.
        val (b, _) = callScreen(app, dial())
        Thread.sleep(500) // поток событий успевает подключиться
        val other = TestBackend.call("vera", "POST", "/v1/calls/dial", JSONObject().put("userId", "anna")).getString("callId")
        TestBackend.call("vera", "POST", "/v1/calls/hangup", JSONObject().put("callId", other))
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertFalse(b.isFinishing)
        TestBackend.call("boris", "POST", "/v1/calls/hangup", JSONObject().put("callId", b.intent.getStringExtra("callId")))
        until { b.isFinishing }
        // boris ответил, пока шло подключение: гудков нет; он ушёл — звонок закончен.
        LiveKit.lastRoom = null
        val d = open(CallActivity::class.java, dial())
        LiveKit.lastRoom!!.addRemote("boris")
        until { text(d, R.id.status) == "В эфире · трубка" && LiveKit.lastRoom!!.eventCollectors > 0 }
        assertEquals("Сейчас в эфире: 2", text(d, R.id.people))
        assertNull(d.tones.gen)
        LiveKit.lastRoom!!.removeRemote("boris")
        until { d.isFinishing && incoming("boris")?.optString("callId") != d.intent.getStringExtra("callId") }
        // Без микрофона: не подключаемся.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        LiveKit.lastRoom = null
        val c = open(CallActivity::class.java, dial())
        val req = shadowOf(c).lastRequestedPermission
        c.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Нужен микрофон", text(c, R.id.status))
        assertNull(LiveKit.lastRoom)
    }

    @Test fun job17_conferenceMembersInviteReactions() {
        val app = TestBackend.app("anna")
        val id = TestBackend.call("anna", "POST", "/v1/conferences", JSONObject().put("title", "Эфир отдела")
            .put("memberIds", JSONArray(listOf("boris")))).getString("conferenceId")
        fun join(): Intent {
            val conf = app.api.conferences().first { it.id == id }
            JoinConferenceLauncher(CoroutineScope(Dispatchers.Main), host, conf, app, mutableStateOf(null))()
            return started(app, CallActivity::class.java)
        }
        val (a, room) = callScreen(app, join())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnMembers).visibility)
        // Участники и «Пригласить» у создателя.
        a.findViewById<Button>(R.id.btnMembers).performClick()
        until { "Пригласить" in texts(dialogView()) }
        assertTrue(texts(dialogView()).containsAll(listOf("Анна Смирнова", "Борис Ветров")))
        val inv = find(dialogView(), "Пригласить")!!
        assertTrue(inv.isEnabled)
        inv.performClick()
        until { "Вера Орлова" in texts(dialogView()) }
        assertTrue("Борис Ветров  · уже" in texts(dialogView()))
        find(dialogView(), "Вера Орлова")!!.performClick()
        until { TestBackend.call("anna", "GET", "/v1/conferences/$id/members").getJSONArray("members").length() == 3 }
        // Сервер недоступен: вместо «добавлено» — ошибка.
        val base = app.session.baseUrl
        app.session.baseUrl = "http://127.0.0.1:1"
        find(dialogView(), "Добавить всех")!!.performClick()
        until { ShadowToast.getTextOfLatestToast() == "Сервер недоступен" }
        app.session.baseUrl = base
        // Камеры в конференции нет: кнопка красная и не включает.
        a.findViewById<Button>(R.id.btnCam).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(room.localParticipant.cameraOn)
        assertEquals(R.drawable.circle_red, bg(a, R.id.btnCam))
        // Реакции: своя через выбор, затем такая же от boris.
        a.findViewById<Button>(R.id.btnReact).performClick()
        until { find(dialogView(), "👍") != null }
        find(dialogView(), "👍")!!.performClick()
        until { texts(a.findViewById(R.id.reactRow)) == listOf("👍") && room.localParticipant.publishedData.isNotEmpty() }
        assertEquals(true, JSONObject(String(room.localParticipant.publishedData.last())).getBoolean("on"))
        room.receiveData("boris", "{\"e\":\"👍\",\"on\":true}".toByteArray())
        until { texts(a.findViewById(R.id.reactRow)) == listOf("👍 2") }
        a.findViewById<Button>(R.id.btnHang).performClick()
        // Не создатель: «Пригласить» выключена.
        app.api.login("boris", "boris123")
        val (b, _) = callScreen(app, join())
        b.findViewById<Button>(R.id.btnMembers).performClick()
        until { "Пригласить" in texts(dialogView()) }
        assertFalse(find(dialogView(), "Пригласить")!!.isEnabled)
    }

    @Test fun job18_incomingRingDeclineAcceptAndGone() {
        val app = TestBackend.app("anna")
        val nm = app.getSystemService(NotificationManager::class.java)
        val svc = Robolectric.buildService(IncomingWatchService::class.java).create().startCommand(0, 1)
        fun ring(from: String = "boris"): Pair<String, Intent> {
            val id = TestBackend.call(from, "POST", "/v1/calls/dial", JSONObject().put("userId", "anna")).getString("callId")
            val i = started(app, IncomingActivity::class.java)
            assertEquals(id, i.getStringExtra("callId"))
            return id to i
        }
        try {
            drainStarted(app)
            val (first, i1) = ring()
            assertEquals("Борис Ветров", i1.getStringExtra("fromName"))
            val n = shadowOf(nm).getNotification(IncomingWatchService.CALL_ID)!!
            assertEquals("Борис Ветров", n.extras.getString(NotificationCompat.EXTRA_TEXT))
            // Отклонить: сервер завершает звонок, экран закрыт.
            val a = open(IncomingActivity::class.java, i1)
            assertEquals("Борис Ветров", text(a, R.id.who))
            a.findViewById<Button>(R.id.btnDecline).performClick()
            until { a.isFinishing }
            assertNull(incoming("anna"))
            // Принять: экран звонка.
            val (second, i2) = ring()
            assertTrue(second != first)
            val b = open(IncomingActivity::class.java, i2)
            b.findViewById<Button>(R.id.btnAccept).performClick()
            val call = started(app, CallActivity::class.java)
            assertEquals(second, call.getStringExtra("callId"))
            assertEquals("Борис Ветров", call.getStringExtra("title"))
            until { b.isFinishing }
            assertNull(incoming("anna"))
            // Звонит vera; конец принятого звонка не снимает её звонок.
            val (third, i3) = ring("vera")
            TestBackend.call("boris", "POST", "/v1/calls/hangup", JSONObject().put("callId", second))
            Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
            assertTrue(shadowOf(nm).getNotification(IncomingWatchService.CALL_ID) != null)
            // Звонок пропал (vera положила трубку) — экран закрывается сам.
            val c = open(IncomingActivity::class.java, i3)
            TestBackend.call("vera", "POST", "/v1/calls/hangup", JSONObject().put("callId", third))
            until { c.isFinishing }
        } finally { svc.destroy() }
    }
}
