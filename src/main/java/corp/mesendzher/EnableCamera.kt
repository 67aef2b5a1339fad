/*
 * Switches the local camera, keeps camOn and the call buttons in step, and shows the own preview
 * only while the camera is on.
 */
package corp.mesendzher

import android.view.View
import android.widget.Toast
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Включить/выключить камеру и привязать свою картинку. */
suspend fun CallActivity.enableCamera(room: Room, enable: Boolean) {
    try {
        room.localParticipant.setCameraEnabled(enable)
        camOn = enable
        paintCallButtons()
        if (!enable) { localView.visibility = View.GONE; return }
        localView.visibility = View.VISIBLE
        delay(500)
        attachLocal()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // After any other failure the camera is shown as off.
        camOn = false; localView.visibility = View.GONE; paintCallButtons()
        Toast.makeText(this, e.message ?: "камера", Toast.LENGTH_SHORT).show()
    }
}
