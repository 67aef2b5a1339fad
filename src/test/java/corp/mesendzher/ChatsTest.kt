/*
 * Robolectric Compose tests that drive MainActivity as anna while boris and vera act only through
 * direct calls to the shared test server. Each test seeds chats, spaces or messages through the
 * REST helpers, launches the activity, and acts on the screen by finding visible texts. It then
 * checks the outcome on screen, through the server API, or through Robolectric shadows for
 * clipboard, toasts, started activities and notifications. Because the server is shared, setUp and
 * tearDown both delete chats and spaces, and setUp then builds the app object that the tests read
 * session and cache state from.
 */
package corp.mesendzher

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Чаты, пространства и экран чата глазами пользователя: anna в MainActivity, boris и vera — через сервер. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ChatsTest {
    /**
     * Every node lookup, input and wait in the helpers and tests goes through this rule.
     */
    @get:Rule val rule = AppComposeRule()
    /**
     * Set in setUp for anna; job19 replaces it with vera's before launching. Tests read
     * currentChatId, session and cacheDir from it.
     */
    private lateinit var app: MesendzherApp

    /**
     * Polls until at least one node matches, for up to 10 s, and fails on timeout.
     */
    private fun waitNode(m: SemanticsMatcher) = rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    /** Условие вне Compose: главный поток (корутины экрана) крутится между проверками. */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); cond() }
    /**
     * The matched node may merge several texts, so a row containing the text also counts.
     */
    private fun waitText(t: String) = waitNode(hasText(t))
    /**
     * Passes at once if the text is already absent, so it only proves removal after the text was
     * seen earlier in the test.
     */
    private fun gone(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }
    /**
     * onNodeWithText requires exactly one match, so a text shown twice makes the click fail.
     */
    private fun click(t: String) = rule.onNodeWithText(t).performClick()
    private fun longPress(t: String) = rule.onNodeWithText(t).performTouchInput { longClick() }
    /**
     * Assumes the screen shows exactly one editable field; job6 has two and indexes them through
     * onAllNodes instead.
     */
    private fun field() = rule.onNode(hasSetTextAction())
    /**
     * Top edge in root coordinates; a smaller value means higher on the screen, which the tests
     * use to check list order.
     */
    private fun top(t: String) = rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top
    /** Время идёт, главный поток крутится (потоки событий и опрос успевают отработать). */
    private fun pump(ms: Long) { val t = System.currentTimeMillis(); rule.waitUntil(ms + 5_000) { rule.waitForIdle(); System.currentTimeMillis() - t > ms } }

    /**
     * u is the acting user id, m the HTTP method, p the path, and b an optional JSON body.
     */
    private fun api(u: String, m: String, p: String, b: JSONObject? = null) = TestBackend.call(u, m, p, b)
    private fun post(u: String, chat: String, text: String) = api(u, "POST", "/v1/messages", JSONObject().put("chatId", chat).put("text", text))
    /**
     * An empty space means a chat outside any space; the vararg members go into memberIds. Returns
     * the new chat id.
     */
    private fun group(u: String, title: String, space: String = "", vararg members: String) = api(u, "POST", "/v1/chats",
        JSONObject().put("title", title).put("spaceId", space).put("memberIds", JSONArray(members.toList()))).getString("chatId")
    /**
     * Returns the id from the nested chat object of the response.
     */
    private fun direct(u: String, peer: String) = api(u, "POST", "/v1/chats/direct", JSONObject().put("userId", peer)).getJSONObject("chat").getString("chatId")
    /**
     * Always created by anna with boris as the only listed member.
     */
    private fun space(title: String) = api("anna", "POST", "/v1/spaces", JSONObject().put("title", title).put("memberIds", JSONArray(listOf("boris"))))
        .getJSONObject("space").getString("spaceId")
    /**
     * Turns the JSON array under key into a list of objects in server order.
     */
    private fun list(u: String, p: String, key: String) = api(u, "GET", p).getJSONArray(key).let { a -> List(a.length()) { a.getJSONObject(it) } }
    /**
     * Always read as anna. The assertions expect the newest message first and a deleted message
     * with empty text.
     */
    private fun texts(chat: String) = list("anna", "/v1/messages?chatId=$chat", "messages").map { it.getString("text") }

    /** MainActivity под anna; [chat] — сразу открыть его из списка. */
    private fun launch(chat: String? = null) = ActivityScenario.launch(MainActivity::class.java).also {
        // The chat list loads asynchronously, so the title must appear before the click.
        if (chat != null) { waitText(chat); click(chat) }
    }

    /** Стенд общий для всех тестов: свои чаты и пространства убираем до и после. */
    private fun clean() = listOf("anna", "boris").forEach { u ->
        list(u, "/v1/chats", "chats").filter { it.getString("type") == "DIRECT" || it.getString("createdBy") == u }
            .forEach { api(u, "DELETE", "/v1/chats/" + it.getString("chatId")) }
        // Anna and boris remove every direct chat and every chat they created. Spaces go only
        // where the user's role is OWNER, and chats are deleted before spaces.
        list(u, "/v1/spaces", "spaces").filter { it.getString("myRole") == "OWNER" }.forEach { api(u, "DELETE", "/v1/spaces/" + it.getString("spaceId")) }
    }

    /**
     * Cleaning first removes anything left by an earlier interrupted run.
     */
    @Before fun setUp() { clean(); app = TestBackend.app("anna") }
    @After fun tearDown() = clean()

    @Test fun job4_listUnreadPinsSpacesDelete() {
        val sp = space("Отдел")
        val plan = group("boris", "План", sp, "anna")
        post("boris", plan, "как дела")
        // The short sleep makes "Другой" later than boris's message, so the unpinned order puts it
        // on top.
        Thread.sleep(5)
        group("anna", "Другой")
        launch().use {
            // Row for "План" showing an unread count of 1 from boris's message.
            waitNode(hasText("План") and hasText("1"))
            // Before pinning, the more recently active chat is higher.
            assertTrue(top("Другой") < top("План"))
            longPress("План"); click("Закрепить")
            waitText("📌")
        }
        // Перезапуск: закреплённый — первым; пространство — фильтр; открыть, удалить.
        launch().use {
            waitText("Другой"); waitText("Отдел")
            // After a restart the pinned chat comes first, so the pin was stored and not only held
            // on screen.
            assertTrue(top("План") < top("Другой"))
            // The space chip may be off-screen, so it is scrolled into view first.
            rule.onNodeWithText("Отдел").performScrollTo().performClick()
            // With the space filter on, the chat outside the space disappears.
            gone("Другой")
            click("План"); waitText("как дела"); click("← Назад")
            waitText("Другой")
            // Opening the chat cleared its unread count.
            rule.onNode(hasText("План") and hasText("1")).assertDoesNotExist()
            longPress("Другой"); click("Удалить"); gone("Другой")
            rule.onNodeWithText("Отдел").performScrollTo().performClick()
            // Deleting the space also removed its chat from the list.
            click("Удалить пространство"); gone("Отдел"); gone("План")
        }
        // Anna has neither chats nor spaces left after the UI deletions.
        assertEquals(0, list("anna", "/v1/chats", "chats").size + list("anna", "/v1/spaces", "spaces").size)
    }

    /**
     * Fixed screen size and density for this test.
     */
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    @Test fun job5_createChatInSpace() {
        val sp = space("Отдел")
        launch().use {
            waitText("Отдел"); rule.onNodeWithText("Отдел").performScrollTo().performClick()
            click("+ Чат"); waitText("Борис Ветров")
            // Pressing Создать with an empty title shows a validation message.
            click("Создать"); waitText("Введите название чата")
            field().performTextInput("План")
            // Selecting закрытый is expected to store visibility RESTRICTED.
            click("Борис Ветров"); click("закрытый"); click("Создать")
            gone("Новый чат · Отдел"); waitText("План")
        }
        // Read as boris, which proves he was added; single fails unless the space holds exactly
        // one chat.
        val c = list("boris", "/v1/chats?spaceId=$sp", "chats").single()
        assertEquals(listOf("План", "RESTRICTED"), listOf(c.getString("title"), c.getString("visibility")))
    }

    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    @Test fun job6_createSpace() = launch().use {
        click("+ Пространство"); waitText("Борис Ветров")
        click("Создать"); waitText("Введите название пространства")
        // The first editable field takes the title, the second the description, as the assertion
        // below checks.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Отдел")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Продажи")
        click("Борис Ветров"); click("Создать")
        gone("Новое пространство"); waitText("Отдел")
        val s = list("boris", "/v1/spaces", "spaces").single()
        // The member chosen in the dialog gets role MEMBER.
        assertEquals(listOf("Отдел", "Продажи", "MEMBER"), listOf(s.getString("title"), s.getString("description"), s.getString("myRole")))
    }

    @Test fun job7_readLiveNamesMarks() {
        val id = group("anna", "План", "", "boris")
        post("anna", id, "раз")
        launch("План").use {
            // A single tick marks anna's message as sent.
            waitNode(hasText("раз") and hasText("✓"))
            // The open chat is published on the app object and cleared on return to the list.
            assertEquals(id, app.currentChatId)
            // Lets the screen's polling start before boris writes.
            pump(1000)
            post("boris", id, "здравствуй")
            waitNode(hasText("здравствуй") and hasText("Борис Ветров"))
            // After boris's reply, anna's message switches to the double tick.
            waitNode(hasText("раз") and hasText("✓✓"))
            // The read position reaches 2 (both messages) once the screen reports it, which
            // happens asynchronously.
            waitFor { api("anna", "GET", "/v1/chats/$id").getJSONObject("chat").getLong("readSeq") == 2L }
            click("← Назад"); waitText("План")
            assertNull(app.currentChatId)
        }
    }

    @Test fun job8_sendReplyEditDelete_emptyAndFailedSend() {
        val id = group("anna", "План", "", "boris")
        launch("План").use {
            // Both an empty and a blank send are tried; the pump gives any reaction time to
            // appear.
            click("Отправить"); field().performTextInput("   "); click("Отправить")
            pump(500)
            rule.onNodeWithText("Сообщение не может быть пустым").assertDoesNotExist()
            // Replacement clears the spaces left in the field.
            field().performTextReplacement("привет"); click("Отправить")
            waitNode(hasText("привет") and hasText("✓"))
            longPress("привет"); click("Ответить"); field().performTextInput("ответ"); click("Отправить")
            // The reply shows a quote of the original text.
            waitNode(hasText("ответ") and hasText("» привет"))
            longPress("привет"); click("Изменить"); field().performTextReplacement("привет всем"); click("Отправить")
            // Editing the original also changes the quote inside the reply.
            waitNode(hasText("ответ") and hasText("» привет всем"))
            longPress("ответ"); click("Удалить"); waitText("сообщение удалено")
            // Newest first: the deleted reply has empty text, the edited message keeps its new
            // text.
            assertEquals(listOf("", "привет всем"), texts(id))
            // Сбой отправки: чат удалён на сервере — ошибка на экране, текст остаётся.
            api("anna", "DELETE", "/v1/chats/$id")
            field().performTextInput("ещё"); click("Отправить")
            waitText("Чат не найден")
            // A failed send keeps the typed text in the field.
            field().assert(hasText("ещё"))
        }
    }

    @Test fun job9_fileImageAndOpen() {
        val id = group("anna", "План", "", "boris")
        val txt = File(app.cacheDir, "notes.txt").apply { writeText("список дел") }
        // An 8×8 PNG written to the cache to act as an image attachment.
        val png = File(app.cacheDir, "pic.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        launch("План").use { sc ->
            fun attach(f: File) {
                // Имя и тип — от FileProvider, байты — через ShadowContentResolver (дескриптор файла под JDK 17 закрыт).
                val uri = FileProvider.getUriForFile(app, "corp.mesendzher.files", f)
                // Serves the file's bytes for this uri from the shadow content resolver.
                shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
                click("📎"); rule.waitForIdle()
                // Answers the picker launched by 📎 with RESULT_OK and the file's uri, standing in
                // for the user's choice.
                sc.onActivity { a -> shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) } }
                // The attachment is shown before sending.
                waitText("📎 ${f.name}")
            }
            attach(txt); click("Отправить")
            waitNode(hasText("📎 notes.txt") and hasText("✓"))
            // Клик — файл в кэше; «Открыть» — выбор приложения.
            rule.onNode(hasText("📎 notes.txt") and hasText("✓")).performTouchInput { click(percentOffset(0.5f, 0.1f)) }
            // Tapping the message downloads the file into the cache under the att_ prefix.
            waitFor { app.cacheDir.list()!!.any { it.startsWith("att_") } }
            // Drains already started activities so the next one seen comes from Открыть.
            while (shadowOf(app).nextStartedActivity != null) Unit
            click("Открыть")
            waitFor { shadowOf(app).peekNextStartedActivity() != null }
            val ch = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, ch.action)
            // The chooser wraps an intent whose data ends with the file name.
            assertEquals("notes.txt", ch.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data!!.lastPathSegment)
            attach(png); click("Отправить")
            // The test expects the PNG to be sent as pic.jpg, with type image/jpeg checked at the
            // end.
            waitText("🖼 pic.jpg")
            // Обрыв загрузки: ошибка на экране, недокачанный файл в кэше не остаётся.
            val pic = texts(id).map { JSONObject(it) }.first { it.getString("name") == "pic.jpg" }
            // The cache name is att_ plus the server file id.
            val cached = File(app.cacheDir, "att_" + pic.getString("fileId"))
            val base = app.session.baseUrl
            // Port 0 picks a free port. Each request's headers are read to the blank line, then a
            // Content-Length of 100 is promised but fewer bytes follow before the socket closes.
            ServerSocket(0).use { cut ->
                thread(isDaemon = true) { runCatching { while (true) cut.accept().use { s ->
                    val req = s.getInputStream().bufferedReader(); while (!req.readLine().isNullOrEmpty()) Unit; s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nобрыв".toByteArray()) } } }
                // Points the app's session at the cutting server for the next download only.
                app.session.baseUrl = "http://127.0.0.1:${cut.localPort}"
                rule.onNode(hasText("🖼 pic.jpg")).performTouchInput { click(percentOffset(0.5f, 0.1f)) }
                waitText("unexpected end of stream")
                // The partial download was not left in the cache.
                assertFalse(cached.exists())
                // Restored before the socket closes, so the next tap reaches the real server.
                app.session.baseUrl = base
            }
            rule.onNode(hasText("🖼 pic.jpg")).performTouchInput { click(percentOffset(0.5f, 0.1f)) }
            // The retry stores the whole file, matching the size reported by the server.
            waitFor { cached.length() == pic.getLong("size") }
        }
        val files = texts(id).map { JSONObject(it) }.map { it.getString("name") to it.getString("mime") }
        // Newest first: the image was sent after the text file.
        assertEquals(listOf("pic.jpg" to "image/jpeg", "notes.txt" to "text/plain"), files)
    }

    @Test fun job10_forward() {
        val id = group("anna", "План", "", "boris")
        post("anna", id, "привет")
        // The direct chat exists so that boris appears as a forward target.
        val dm = direct("anna", "boris")
        launch("План").use {
            waitText("привет"); longPress("привет"); click("Переслать")
            waitText("Борис Ветров"); click("Борис Ветров")
            waitFor { texts(dm).isNotEmpty() }
            // The forwarded copy carries a prefix before the original text.
            assertEquals(listOf("Переслано: привет"), texts(dm))
            // The toast names the target chat.
            waitFor { ShadowToast.getTextOfLatestToast() == "Отправлено в «Борис Ветров»" }
        }
    }

    @Test fun job11_selectAndCopy() {
        val id = group("anna", "План", "", "boris")
        listOf("раз", "два", "три").forEach { post("anna", id, it) }
        launch("План").use {
            waitText("три")
            // Long press starts selection with the first message; tapping "три" adds it.
            longPress("раз"); click("Выбрать"); click("три")
            click("Копировать")
            // Selected texts are copied in message order, joined by a newline.
            assertEquals("раз\nтри", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        }
    }

    @Test fun job12_membersAddRemove() {
        val id = group("anna", "План", "", "boris")
        // Gives the list a direct chat to open at the end.
        direct("anna", "boris")
        fun members() = list("anna", "/v1/chats/$id/members", "members").map { it.getString("userId") }.toSet()
        launch("План").use {
            // A "+" row lists a user who can be added.
            click("Участники"); waitText("Борис Ветров"); waitText("+ Вера Орлова")
            click("+ Вера Орлова"); gone("+ Вера Орлова")
            assertEquals(setOf("anna", "boris", "vera"), members())
            // Строки по порядку сервера: anna (себя не убрать), boris, vera.
            rule.onAllNodesWithText("Убрать")[1].performClick(); waitText("+ Вера Орлова")
            assertEquals(setOf("anna", "boris"), members())
            click("Готово"); click("← Назад")
            // В личном чате кнопки «Участники» нет.
            waitText("Борис Ветров"); click("Борис Ветров"); waitText("Отправить")
            rule.onNodeWithText("Участники").assertDoesNotExist()
        }
    }

    @Test fun job19_notifications() {
        // Под vera: потоки наблюдения от прошлых приложений (anna) этот чат не видят.
        app = TestBackend.app("vera")
        val dm = direct("boris", "vera")
        val nm = app.getSystemService(NotificationManager::class.java)
        // Только уведомления этого приложения о чате с Борисом: список уведомлений общий на JVM.
        fun msgs() = shadowOf(nm).allNotifications.filter { it.channelId == "messages" && it.extras.getString("android.title") == "Борис Ветров" }
        launch("Борис Ветров").use {
            // Lets the first poll record the existing state, so later messages count as new.
            pump(5_000) // первый опрос только запоминает, что уже есть
            post("boris", dm, "в открытый чат"); waitText("в открытый чат"); pump(4_500)
            // No notification for a message in the chat that is open.
            assertEquals(0, msgs().size)
            click("← Назад")
            post("boris", dm, "в закрытый чат")
            // After leaving the chat, a new message produces exactly one notification.
            waitFor { msgs().size == 1 }
            val n = msgs().single()
            // Tapping the notification opens MainActivity.
            assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
            nm.cancelAll()
            // With notifications switched off in the session, new messages must not notify.
            app.session.notifyEnabled = false
            post("boris", dm, "при выключенных"); pump(4_500)
            assertEquals(0, msgs().size)
        }
    }
}
