package corp.mesendzher

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlin.math.abs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Профиль, настройки и обновление глазами пользователя: вход как anna, меню «☰». */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ProfileSettingsTest {
    /**
     * Far enough from ORANGE that shown() cannot mistake one for the other: the red channels
     * differ by 255 and the green channels by 0xB0-0x80 = 48, both above the tolerance of 24.
     */
    private val GREEN = 0xFF00B000.toInt()
    private val ORANGE = 0xFFFF8000.toInt()
    /**
     * The rule runs screen coroutines on a StandardTestDispatcher and drains them at every idle
     * wait, so waitUntil and waitForIdle also see effects started by the screens.
     */
    @get:Rule val rule = AppComposeRule()
    /**
     * Must be set by openProfile or by the test before it is read, or the lateinit access throws.
     */
    private lateinit var app: MesendzherApp

    /**
     * Polls for up to 10 s until some node carries exactly this text, because substring matching
     * is off by default.
     */
    private fun waitText(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Reads the profile with TestBackend's own token, not the app session, so it shows what the
     * server stored even after the app's token is broken.
     */
    private fun me() = TestBackend.call("anna", "GET", "/v1/directory/me").getJSONObject("user")
    /**
     * Editable nodes come in semantics order, and the profile tests rely on 0 = display name, 1 =
     * work phone, 2 = mobile phone, as the assertion after saving shows; reordering the form
     * breaks them.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    /**
     * Each call launches a fresh activity, and the caller closes the returned scenario, here
     * through use.
     */
    private fun open(page: String): ActivityScenario<MainActivity> {
        val sc = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("☰").performClick()
        rule.onNodeWithText(page).performClick()
        return sc
    }

    /** Профиль после загрузки: телефон, сменённый на сервере, виден — значит getMe и аватар уже пришли. */
    private fun openProfile(): ActivityScenario<MainActivity> {
        app = TestBackend.app("anna")
        // This number differs from the 79001234567 that restore() writes, so it can appear on
        // screen only after the profile is loaded from the server.
        TestBackend.call("anna", "PATCH", "/v1/directory/me", JSONObject().put("phoneMobile", "79005550000"))
        return open("Профиль").also { waitText("79005550000") }
    }

    @After fun restore() {
        // Runs after every test, even a failed one; later tests expect the name "Анна Смирнова"
        // shown here.
        TestBackend.call("anna", "PATCH", "/v1/directory/me",
            JSONObject().put("displayName", "Анна Смирнова").put("phoneWork", "1001").put("phoneMobile", "79001234567"))
        // job22 lowers the version to 58 / "0.5.36", and this puts back the 0.5.37 offer that the
        // test waits for.
        TestBackend.server.setAppVersion(59, "0.5.37")
    }

    /**
     * Only 8×8 pixels, so the more than 1000 matching pixels that shown() needs can only come from
     * the app drawing the avatar enlarged on screen.
     */
    private fun square(c: Int) = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }

    /** Ответ RESULT_OK на запуск с действием [action] (запросы разрешений пропускаются). */
    private fun answer(sc: ActivityScenario<MainActivity>, action: String, data: Intent?) = sc.onActivity {
        val s = shadowOf(it)
        // Robolectric records every start for a result; starts with another action, such as
        // permission requests, are skipped until the wanted one.
        var r = s.nextStartedActivityForResult
        while (r.intent.action != action) r = s.nextStartedActivityForResult
        // The call must come after the click that started the intent, since only already recorded
        // starts are searched.
        s.receiveResult(r.intent, Activity.RESULT_OK, data)
    }

    /** Экран показывает круг аватара цвета [c]: больше тысячи близких к нему точек. */
    private fun shown(sc: ActivityScenario<MainActivity>, c: Int): Boolean {
        var n = 0
        sc.onActivity { a ->
            val v = a.window.decorView
            // Real pixels exist here only under GraphicsMode NATIVE, as set on the avatar test.
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
            // The shifts 16, 8 and 0 take red, green and blue, and alpha is ignored; for example
            // 0xFF10A808 against GREEN differs by 16, 8 and 8, all below 24, so it counts.
            n = px.count { p -> listOf(16, 8, 0).all { sh -> abs((p shr sh and 255) - (c shr sh and 255)) < 24 } }
        }
        return n > 1000
    }

    /**
     * Needed for shown(): View.draw has to rasterise real pixels.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun job20_profileSaveCameraAndAvatar() = openProfile().use { sc ->
        val before = me().optString("avatarFileId")
        field(0).performTextReplacement("Анна П.")
        field(1).performTextReplacement("1011")
        field(2).performTextReplacement("79007770000")
        // The button can sit below the visible part of the form, so it is scrolled into view
        // first.
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitText("Сохранено")
        val u = me()
        assertEquals(listOf("Анна П.", "1011", "79007770000"), listOf(u.getString("displayName"), u.getString("phoneWork"), u.getString("phoneMobile")))
        // The app session takes the new name too, not only the server.
        assertEquals("Анна П.", app.session.displayName)
        // The initials come from the two words of "Анна П.", and they are only checked when no
        // avatar existed, because an avatar replaces them.
        if (before.isEmpty()) rule.onNodeWithText("АП").assertExists()
        // Камера без разрешения: только запрос разрешения, ничего не загружено.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithContentDescription("Открыть камеру").performClick()
        rule.waitForIdle()
        // With the permission denied, the only effect of the click is a request for CAMERA alone.
        sc.onActivity { assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
        assertEquals(before, me().optString("avatarFileId"))
        // Галерея: выбранная картинка уходит на сервер и видна вместо инициалов.
        val img = File(app.cacheDir, "pick.png")
        img.outputStream().use { square(GREEN).compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.onNodeWithContentDescription("Выбрать изображение").performClick()
        rule.waitForIdle()
        answer(sc, Intent.ACTION_GET_CONTENT, Intent().setData(Uri.fromFile(img)))
        // Both conditions must hold, so the upload to the server and the display on screen are
        // checked together.
        rule.waitUntil(10_000) { me().optString("avatarFileId") != before && shown(sc, GREEN) }
        assertTrue(rule.onAllNodesWithText("АП").fetchSemanticsNodes().isEmpty())
        // Камера с разрешением: снимок заменяет первую картинку, не покидая экран.
        val first = me().optString("avatarFileId")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithContentDescription("Открыть камеру").performClick()
        rule.waitForIdle()
        // The test acts as the camera app by writing the photo file after the click; the capture
        // result carries no data.
        File(app.cacheDir, "camera.jpg").outputStream().use { square(ORANGE).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        answer(sc, MediaStore.ACTION_IMAGE_CAPTURE, null)
        rule.waitUntil(10_000) { me().optString("avatarFileId") != first && shown(sc, ORANGE) }
        // The new picture replaces the old one instead of being drawn next to it.
        assertFalse(shown(sc, GREEN))
    }

    @Test fun job20_saveFailsKeepsSession() = openProfile().use {
        // A token the server rejects, so the next save fails with an authorization error.
        app.session.access = "expired"
        field(0).performTextReplacement("Анна Х.")
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitText("Требуется авторизация")
        rule.onNodeWithText("Сохранено").assertDoesNotExist()
        // Neither the session nor the server takes the failed name.
        assertEquals("Анна Смирнова", app.session.displayName)
        assertEquals("Анна Смирнова", me().getString("displayName"))
    }

    @Test fun job21_themeNotifyAndGain() {
        app = TestBackend.app("anna")
        open("Настройки").use { sc ->
            // Светлая тема: на синей строке состояния светлые значки.
            sc.onActivity { assertFalse(WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars) }
            rule.onNodeWithText("Тёмная").performClick()
            rule.waitForIdle()
            // Choosing "Тёмная" makes the status bar FlagBlueHi.
            sc.onActivity { assertEquals(FlagBlueHi.toArgb(), it.window.statusBarColor) }
            // The first toggle is notifications, as notifyEnabled shows after the restart: on by
            // default, switched off here.
            rule.onAllNodes(isToggleable())[0].assertIsOn().performClick().assertIsOff()
            // Sets the first slider to 3 through its semantics action instead of a drag, so the
            // exact value is known.
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0].performScrollTo()
                .performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
            rule.onNodeWithText("Усиление динамика: 3.0").assertExists()
        }
        // Перезапуск: сохранённые настройки, тёмная тема сразу.
        val s = SessionStore(app)
        // A new SessionStore reads the stored settings back, which proves they were persisted and
        // not only held in memory.
        assertEquals("dark", s.theme)
        assertFalse(s.notifyEnabled)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.waitForIdle()
            sc.onActivity { assertEquals(FlagBlueHi.toArgb(), it.window.statusBarColor) }
        }
        val call = Robolectric.buildActivity(CallActivity::class.java).create().get()
        call.findViewById<Button>(R.id.btnSpeaker).performClick()
        // The gain chosen in settings is applied when the speaker is turned on in the call screen.
        assertEquals(3.0, call.playGain(), 1e-6)
    }

    @Test fun job22_updateOfferedDownloadedInstalled() {
        app = TestBackend.app("anna")
        open("Настройки").use {
            rule.onNodeWithText("Проверить обновление").performScrollTo().performClick()
            // The offered version is the one restore() advertises on the server.
            waitText("Обновить до 0.5.37")
            rule.onNodeWithText("Обновить до 0.5.37").performScrollTo().performClick()
            var i: Intent? = null
            // Each read takes one recorded start, and a null read keeps the previous one, until an
            // ACTION_VIEW start turns up.
            rule.waitUntil(10_000) { i = shadowOf(app).nextStartedActivity ?: i; i?.action == Intent.ACTION_VIEW }
            val apk = File(app.cacheDir, "update.apk")
            assertTrue(apk.length() > 0)
            // Matches only because TestBackend.app clears FileProvider's static path cache for
            // this test's data directory.
            assertEquals(FileProvider.getUriForFile(app, "corp.mesendzher.files", apk), i!!.data)
            assertEquals("application/vnd.android.package-archive", i!!.type)
            // The grant lets the package installer read the content URI.
            assertTrue(i!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // A progress bar at 1 of 0..1 means the download has finished.
            rule.waitUntil(10_000) { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..1f))).fetchSemanticsNodes().isNotEmpty() }
            TestBackend.server.setAppVersion(58, "0.5.36")
            rule.onNodeWithText("Проверить обновление").performScrollTo().performClick()
            // Once the server advertises the lower version, the same button reports no update.
            waitText("Обновлений нет")
        }
    }
}
