package corp.mesendzher

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Профиль: аватар из галереи или камеры, имя и телефоны. */
@Composable
fun ProfileScreen(app: MesendzherApp, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val avatar = remember { mutableStateOf("") }
    val name = remember { mutableStateOf(app.session.displayName) }
    val phoneW = remember { mutableStateOf(app.session.phoneWork) }
    val phoneM = remember { mutableStateOf(app.session.phoneMobile) }
    val saved = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val capFile = remember { File(ctx.cacheDir, "camera.jpg") }
    val uploads = remember { mutableStateOf(0) }
    // Файл уходит на сервер, затем аватар скачивается заново в тот же путь; счётчик загрузок пересоздаёт
    // шапку профиля, чтобы картинка перечиталась.
    fun upload(file: () -> File) = scope.launch {
        try {
            val f = withContext(Dispatchers.IO) { file() }
            uploadPickedAvatar(app, f)
            avatar.value = withContext(Dispatchers.IO) { app.api.downloadAvatar(ctx) }
            uploads.value++
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            err.value = uiMessage(e)
        }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) upload { File(readPickedFile(ctx, ctx.contentResolver, uri)) }
    }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (ok) upload { capFile } }
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) launchCamera(capFile, ctx, takePicture, err) else err.value = "Нет доступа к камере"
    }
    // Свежие данные с сервера: getMe обновляет сессию, затем свой аватар.
    LaunchedEffect(Unit) {
        avatar.value = withContext(Dispatchers.IO) { profileScreenPathLoader(app, ctx, app.session.userId) }
        name.value = app.session.displayName; phoneW.value = app.session.phoneWork; phoneM.value = app.session.phoneMobile
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        SettingsTopBar("Профиль", onBack)
        key(uploads.value) { ProfileHeaderContent(avatar, name, pick, ctx, capFile, takePicture, askCamera, err)() }
        ProfileFields(name, phoneW, phoneM)
        Button(onClick = {
            saved.value = false; err.value = ""
            scope.launch { saveProfile(app, name, phoneW, phoneM, saved, err) }
        }, Modifier.padding(horizontal = 14.dp)) { Text("Сохранить") }
        if (saved.value) Text("Сохранено", Modifier.padding(14.dp))
        if (err.value.isNotBlank()) Text(err.value, Modifier.padding(14.dp), color = MaterialTheme.colorScheme.error)
    }
}
