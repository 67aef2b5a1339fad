package corp.mesendzher

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Общий стенд тестов: стенд-сервер на свободном порту, вход в приложение и запросы от других пользователей. */
object TestBackend {
    val server: StandInServer by lazy { StandInServer.start(0) }
    val passwords = mapOf("anna" to "anna123", "boris" to "boris123", "vera" to "vera123")
    private val http = OkHttpClient()
    private val tokens = HashMap<String, String>()

    /** Приложение теста, направленное на стенд; вошло как [user], если он задан. */
    fun app(user: String? = "anna"): MesendzherApp {
        val app = ApplicationProvider.getApplicationContext<MesendzherApp>()
        // FileProvider держит корни путей статически, а у каждого теста Robolectric свой каталог данных.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        app.session.baseUrl = server.baseUrl()
        if (user != null) app.api.login(user, passwords.getValue(user))
        return app
    }

    /** Запрос к стенду от имени [user]; ответ — JSON. */
    fun call(user: String, method: String, path: String, body: JSONObject? = null): JSONObject {
        val tok = tokens.getOrPut(user) {
            raw("POST", "/v1/auth/login", JSONObject().put("username", user).put("password", passwords.getValue(user)), null).getString("accessToken")
        }
        return raw(method, path, body, tok)
    }

    fun userId(user: String): String = call(user, "GET", "/v1/directory/me").getJSONObject("user").getString("userId")

    private fun raw(method: String, path: String, body: JSONObject?, tok: String?): JSONObject {
        val rb = body?.toString()?.toRequestBody("application/json".toMediaType())
        val b = Request.Builder().url(server.baseUrl() + path).method(method, rb ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody())
        if (tok != null) b.header("Authorization", "Bearer $tok")
        http.newCall(b.build()).execute().use { r ->
            val s = r.body!!.string()
            check(r.isSuccessful) { "$method $path: ${r.code} $s" }
            return if (s.isBlank()) JSONObject() else JSONObject(s)
        }
    }
}

/**
 * Правило Compose для тестов приложения.
 * - Эффекты и корутины экранов идут на StandardTestDispatcher и после withContext(IO) продолжаются на главном
 *   потоке, как на устройстве (UnconfinedTestDispatcher по умолчанию продолжал бы их на потоке IO). Их очередь
 *   выполняется при каждом ожидании простоя: Espresso опрашивает [effects].
 * - После теста главный поток прокручивается до конца: снятие правила пишет в снимок Compose, и статический
 *   AndroidUiDispatcher ставит применение в очередь главного потока. Robolectric очищает эту очередь между
 *   тестами, и диспетчер, не дождавшись своего сообщения, остался бы занятым до конца JVM.
 * - Потоки опроса чатов (chat-watch) приложения этого теста останавливаются: у каждого теста своё MesendzherApp.
 */
@OptIn(ExperimentalTestApi::class)
class AppComposeRule private constructor(private val dispatcher: TestDispatcher, private val inner: ComposeTestRule) : ComposeTestRule by inner {
    constructor() : this(StandardTestDispatcher())
    private constructor(d: TestDispatcher) : this(d, createEmptyComposeRule(d))

    private val effects = object : IdlingResource {
        override fun getName() = "compose-effects"
        override fun isIdleNow(): Boolean { dispatcher.scheduler.runCurrent(); return true }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    override fun apply(base: Statement, description: Description): Statement {
        val test = inner.apply(object : Statement() {
            override fun evaluate() {
                IdlingRegistry.getInstance().register(effects)
                try { base.evaluate() } finally { IdlingRegistry.getInstance().unregister(effects) }
            }
        }, description)
        return object : Statement() {
            override fun evaluate() {
                try { test.evaluate() } finally {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.getAllStackTraces().keys.filter { it.name == "chat-watch" }.forEach { it.interrupt() }
                }
            }
        }
    }
}
