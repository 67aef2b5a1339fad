/*
 * Starts the app under Robolectric with no assertions, optionally pointing it at the server given
 * by -Dstandin.url, lets the main looper run, and saves the first screen as target/start.png.
 */
package corp.mesendzher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Запуск приложения под Robolectric (README): адрес стенда из -Dstandin.url, MainActivity из манифеста,
 * снимок первого экрана в target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<MesendzherApp>()
        // Without the property, the app keeps whatever address its session already holds.
        System.getProperty("standin.url")?.let { app.session.baseUrl = it }
        ActivityScenario.launch(MainActivity::class.java).onActivity { a ->
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            // The path is relative to the working directory, and the target directory must already
            // exist for the write to work.
            File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: " + File("target/start.png").absolutePath)
        }
    }
}
