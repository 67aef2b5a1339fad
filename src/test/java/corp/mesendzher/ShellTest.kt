package corp.mesendzher

import android.content.Intent
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Вход, выход, вкладки и контакты (работы 1, 2, 3, 13). */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val rule = AppComposeRule()
    /**
     * Null until launch(); close() does nothing when the test never launched.
     */
    private var sc: ActivityScenario<MainActivity>? = null

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { sc = it }

    @After fun close() { sc?.close() }

    /**
     * With substring = true, part of a longer text is enough, as for the conferences tab.
     */
    private fun ComposeTestRule.waitText(t: String, substring: Boolean = false) =
        waitUntil(10_000) { onAllNodes(androidx.compose.ui.test.hasText(t, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun SemanticsNodeInteractionsProvider.click(t: String) = onNodeWithText(t).performClick()

    private fun logIn(login: String, pass: String) {
        // Each field is found by its label and cleared first, because the previous attempt's text
        // is still in it.
        rule.onNodeWithText("Логин").performTextClearance(); rule.onNodeWithText("Логин").performTextInput(login)
        rule.onNodeWithText("Пароль").performTextClearance(); rule.onNodeWithText("Пароль").performTextInput(pass)
        rule.click("Войти")
    }

    @Test
    fun loginErrorsThenShell() {
        val app = TestBackend.app(null)
        launch()
        // An empty form is rejected before any request is made.
        rule.click("Войти")
        rule.waitText("Введите логин и пароль")
        logIn("anna", "wrong")
        rule.waitText("Неверный логин или пароль")
        assertFalse(app.session.loggedIn)
        // Сервер не отвечает: своё сообщение, экран входа остаётся.
        rule.onNodeWithText(TestBackend.server.baseUrl()).performTextClearance()
        // A local port expected to refuse connections, which gives the "Сервер недоступен" message
        // rather than the wrong-password one.
        rule.onNodeWithText("Адрес сервера").performTextInput("http://127.0.0.1:1")
        logIn("anna", "anna123")
        rule.waitText("Сервер недоступен")
        rule.onNodeWithText("http://127.0.0.1:1").performTextClearance()
        rule.onNodeWithText("Адрес сервера").performTextInput(TestBackend.server.baseUrl())
        logIn("anna", "anna123")
        rule.waitText("Анна Смирнова")
        // The leading space keeps this from matching " нет связи" or other text that merely
        // contains the word.
        rule.waitText(" в сети")
        assertTrue(app.session.loggedIn)
        // A successful login starts IncomingWatchService.
        assertEquals(IncomingWatchService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun logoutKeepsSettings() {
        val app = TestBackend.app("anna")
        val oldToken = app.session.access
        // Set before launch so the test can check that logout keeps it.
        app.session.theme = "dark"
        launch()
        rule.waitText("Анна Смирнова")
        rule.click("☰"); rule.click("Выйти")
        rule.waitText("Войти")
        assertFalse(app.session.loggedIn)
        assertEquals("dark", app.session.theme)
        // The server address stays filled in on the login screen.
        rule.onNodeWithText(TestBackend.server.baseUrl()).assertExists()
        // Logout stops the service that login started.
        assertEquals(IncomingWatchService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Старый токен сервер больше не принимает.
        val r = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(TestBackend.server.baseUrl() + "/v1/chats")
            .header("Authorization", "Bearer $oldToken").build()).execute()
        // A 401 shows that the server has revoked the old token, not only the app.
        assertEquals(401, r.code); r.close()
        logIn("anna", "anna123")
        rule.waitText("Анна Смирнова")
    }

    @Test
    fun tabsThemeAndBadge() {
        val app = TestBackend.app("anna")
        app.session.theme = "dark"
        val sc = launch()
        rule.waitText(" в сети")
        // The theme set before launch applies from the first frame.
        sc.onActivity { assertEquals(FlagBlueHi.toArgb(), it.window.statusBarColor) }
        rule.click("Звонки"); rule.waitText("Номер АТС")
        // Only part of the text is matched, because the node's text is longer.
        rule.click("Конференции"); rule.waitText("Создать конференцию", substring = true)
        rule.click("Контакты"); rule.waitText("Найти контакт")
        rule.click("Чаты")
        // Сервер пропал: значок красный после повторной проверки.
        app.session.baseUrl = "http://127.0.0.1:1"
        // Tapping the status text makes the app check the connection again.
        rule.click(" в сети")
        rule.waitText(" нет связи")
    }

    @Test
    fun contactsSearchCardAndDirectChat() {
        val app = TestBackend.app("anna")
        val sc = launch()
        rule.click("Контакты")
        rule.waitText("Борис Ветров")
        // Себя в списке нет: имя только в шапке.
        assertEquals(1, rule.onAllNodes(androidx.compose.ui.test.hasText("Анна Смирнова")).fetchSemanticsNodes().size)
        // The lowercase query still finds "Борис", while "Вера Орлова" is filtered out.
        rule.onNodeWithText("Найти контакт").performTextInput("бор")
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Вера Орлова")).fetchSemanticsNodes().isEmpty() }
        // The field is found by its typed text, since the label is gone while text is present.
        rule.onNodeWithText("бор").performTextClearance()
        rule.onNodeWithText("Найти контакт").performTextInput("zzz")
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Борис Ветров")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("zzz").performTextClearance()
        rule.waitText("Борис Ветров")
        rule.click("Борис Ветров")
        rule.waitText("Руководитель отдела продаж")
        rule.onNodeWithText("Мобильный: 79001234568").assertExists()
        rule.click("Позвонить")
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val call: Intent = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        assertEquals("Борис Ветров", call.getStringExtra("title"))
        TestBackend.call("anna", "POST", "/v1/calls/hangup", org.json.JSONObject().put("callId", call.getStringExtra("callId")))
        rule.click("Написать")
        rule.waitText("← Назад")
        // Back leaves the chat and returns to the contacts screen.
        sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitText("Борис Ветров")
        rule.click("Борис Ветров"); rule.click("Написать")
        rule.waitText("← Назад")
        val chats = TestBackend.call("anna", "GET", "/v1/chats").getJSONArray("chats")
        val direct = (0 until chats.length()).map { chats.getJSONObject(it) }.filter { it.optString("type") == "DIRECT" && it.optString("peerUserId") == "boris" }
        // Opening the chat twice leaves a single DIRECT chat with boris.
        assertEquals(1, direct.size)
    }
}
