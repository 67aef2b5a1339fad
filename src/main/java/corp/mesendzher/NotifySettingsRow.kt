/*
 * Draws a settings row with a title, a hint and a switch for message notifications. Flipping the
 * switch either asks for the notification permission or writes the new value to both the shared
 * notify state and the app session.
 */
package corp.mesendzher

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

@Composable
fun NotifySettingsRow(ctx: Context, askNotif: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>, app: MesendzherApp, notify: androidx.compose.runtime.MutableState<Boolean>) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the text column take the spare width, which pushes the switch to the end
        // of the row.
        Column(Modifier.weight(1f)) {
            Text("Включить уведомления", style = MaterialTheme.typography.titleMedium)
            Text(
                "баннер в шторке о новом сообщении",
                style = MaterialTheme.typography.bodySmall
            )
        }
        Switch(
            checked = notify.value,
            onCheckedChange = { on ->
                // On Android 13+ enabling first asks for the notification permission
                if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        ctx,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // This branch leaves notify and the session untouched, so the switch stays off
                    // for now.
                    askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // Turning off, older Android versions and an already granted permission all
                    // land here, which keeps the state and the session in step.
                    notify.value = on
                    app.session.notifyEnabled = on
                }
            }
        )
    }
}
