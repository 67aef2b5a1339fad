package corp.mesendzher

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Пользователи каталога. */
suspend fun fetchUsers(app: MesendzherApp): List<ApiClient.UserRow> = app.api.users()

/** Личный чат с пользователем (сервер переиспользует уже созданный). */
suspend fun loadContactChat(app: MesendzherApp, u: ApiClient.UserRow): ChatRow = app.api.directChat(u.id)

/** Звонок пользователю каталога: dial, затем экран звонка. */
suspend fun callUser(ctx: Context, app: MesendzherApp, u: ApiClient.UserRow, onError: (String) -> Unit) {
    try {
        val j = withContext(Dispatchers.IO) { app.api.dial(u.id) }
        startCall(ctx, j, u.name)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onError(uiMessage(e))
    }
}

/** Звонок на номер через АТС: dialSip, затем экран звонка. */
suspend fun findAbonent(ctx: Context, app: MesendzherApp, number: String, onError: (String) -> Unit) {
    try {
        val j = withContext(Dispatchers.IO) { app.api.dialSip(number) }
        startCall(ctx, j, j.title.ifBlank { number })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onError(uiMessage(e))
    }
}

private fun startCall(ctx: Context, j: ApiClient.CallJoin, title: String) = ctx.startActivity(
    Intent(ctx, CallActivity::class.java)
        .putExtra("url", j.url)
        .putExtra("token", j.token)
        .putExtra("callId", j.callId)
        .putExtra("title", title)
        .putExtra("kind", "p2p")
        .putExtra("canCamera", j.canCamera)
        .putExtra("waitPeer", true),
)

/** Аватар пользователя (userAvatarPath) или инициалы, пока его нет. */
@Composable
fun UserAvatar(app: MesendzherApp, u: ApiClient.UserRow, size: Dp) {
    val ctx = LocalContext.current
    val path = remember(u.id) { mutableStateOf("") }
    LaunchedEffect(u.id, u.avatarFileId) {
        if (u.avatarFileId.isNotBlank()) path.value = withContext(Dispatchers.IO) { userAvatarPath(app, ctx, u.id) }
    }
    val bmp = remember(path.value) { if (path.value.isBlank()) null else BitmapFactory.decodeFile(path.value) }
    if (bmp != null) Image(bmp.asImageBitmap(), u.name, Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
    else Initials(u.name, Modifier.size(size))
}

/** Строка каталога: открывает карточку контакта, кнопка — звонок. */
@Composable
fun UserListItem(
    row: ApiClient.UserRow, onOpen: ((ApiClient.UserRow) -> Unit)?, scope: CoroutineScope,
    app: MesendzherApp, ctx: Context, err: MutableState<String?>,
) {
    Row(Modifier.fillMaxWidth().clickable { onOpen?.invoke(row) }.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(app, row, 40.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(row.name, style = MaterialTheme.typography.titleMedium)
            if (row.title.isNotBlank()) Text(row.title, style = MaterialTheme.typography.bodySmall)
        }
        SlimButton({ scope.launch { callUser(ctx, app, row) { err.value = it } } }) { Text("📞") }
    }
}

/** Абонент на вкладке звонков: имя, должность и кнопка вызова. */
@Composable
fun UserRow(user: ApiClient.UserRow, app: MesendzherApp, scope: CoroutineScope, ctx: Context, onError: (String) -> Unit) {
    PersonRow(user.name, user.title, { SlimButton({ scope.launch { callUser(ctx, app, user, onError) } }) { Text("📞") } }) {
        scope.launch { callUser(ctx, app, user, onError) }
    }
}
