/*
 * Composes a profile header row with a round avatar beside gallery and camera buttons.
 * ProfileHeaderContent only bundles the states, context, capture file and activity-result
 * launchers that the caller creates. Invoking it during composition reads avatarState, so setting
 * a new path there redraws the avatar. Each camera click checks the CAMERA permission, then either
 * calls launchCamera with capFile and errState or requests the permission.
 */
package corp.mesendzher

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File

internal class ProfileHeaderContent(
    val avatarState: MutableState<String>,
    val nameState: MutableState<String>,
    val pickImageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    val context: Context,
    val capFile: File,
    val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    val askCameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
    val errState: MutableState<String>,
)

@Composable
internal operator fun ProfileHeaderContent.invoke() {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        val path by avatarState
        // Keyed on path, so decoding runs only when the path changes, not on every recomposition.
        // A blank path skips decoding. BitmapFactory.decodeFile returns null for a missing or
        // unreadable file, which also falls through to initials.
        val bmp = remember(path) { if (path.isBlank()) null else BitmapFactory.decodeFile(path) }
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(76.dp)
                    .clip(CircleShape)
            )
        } else {
            // A blank name is replaced by a fixed one-letter string, so Initials always gets
            // something to draw at the same 76 dp as the image.
            Initials((nameState.value.ifBlank { "Я" }), Modifier.size(76.dp))
        }
        Column(
            Modifier.padding(start = 22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SlimButton(onClick = remember(pickImageLauncher) { { pickImageLauncher.launch("image/*") } }, content = {
                Icon(AppIcons.Image, contentDescription = "Выбрать изображение", modifier = Modifier.size(22.dp))
                Text(" Галерея")
            })
            SlimButton(onClick = remember(context, capFile, takePictureLauncher, askCameraLauncher) {
                {
                    // Permission is checked at click time rather than once, so a grant made later
                    // is seen. When it is denied, the request's result arrives through
                    // askCameraLauncher's callback, not here.
                    val granted = ContextCompat.checkSelfPermission(
                        context, Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                    if (granted) launchCamera(capFile, context, takePictureLauncher, errState)
                    else askCameraLauncher.launch(Manifest.permission.CAMERA)
                }
            }, content = {
                Icon(AppIcons.PhotoCamera, contentDescription = "Открыть камеру", modifier = Modifier.size(22.dp))
                Text(" Камера")
            })
        }
    }
}
