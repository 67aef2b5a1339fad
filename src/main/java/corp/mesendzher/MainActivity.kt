package corp.mesendzher

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Оболочка приложения: вход, вкладки, профиль, настройки и экран чата. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as MesendzherApp
        setContent {
            var theme by remember { mutableStateOf(app.session.theme) }
            var loggedIn by remember { mutableStateOf(app.session.loggedIn) }
            MesendzherTheme(theme) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    if (!loggedIn) LoginScreen(app) { IncomingWatchService.start(this); loggedIn = true }
                    else Shell(app, onTheme = { theme = it }, onLogout = { loggedIn = false })
                }
            }
        }
    }
}

/** Вход: адрес сервера, логин, пароль. */
@Composable
private fun LoginScreen(app: MesendzherApp, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var server by remember { mutableStateOf(app.session.baseUrl) }
    var login by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically)) {
        Text("Вход", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), label = { Text("Адрес сервера") }, singleLine = true)
        OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), label = { Text("Логин") }, singleLine = true)
        OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = {
            busy = true; err = null
            app.session.baseUrl = server.trim()
            scope.launch {
                try {
                    withContext(Dispatchers.IO) { app.api.login(login.trim(), pass) }
                    onDone()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    err = uiMessage(e)
                }
                busy = false
            }
        }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Войти") }
    }
}

private val tabNames = mapOf(MainTab.Chats to "Чаты", MainTab.Calls to "Звонки", MainTab.Conf to "Конференции", MainTab.Contacts to "Контакты")

@Composable
private fun Shell(app: MesendzherApp, onTheme: (String) -> Unit, onLogout: () -> Unit) {
    var tab by remember { mutableStateOf(MainTab.Chats) }
    var page by remember { mutableStateOf("") }
    var chat by remember { mutableStateOf<ChatRow?>(null) }
    var contact by remember { mutableStateOf<ApiClient.UserRow?>(null) }
    val open = chat
    when {
        open != null -> { BackHandler { chat = null }; ChatScreen(app, open) { chat = null } }
        page == "profile" -> { BackHandler { page = "" }; ProfileScreen(app) { page = "" } }
        page == "settings" -> { BackHandler { page = "" }; SettingsScreen(app, { page = "" }, onTheme) }
        else -> Column(Modifier.fillMaxSize()) {
            ShellHeader(app, { page = it }, onLogout)
            TabRow(selectedTabIndex = tab.ordinal) {
                MainTab.entries.forEach { t ->
                    Tab(tab == t, { tab = t }, Modifier.padding(vertical = 14.dp)) { Text(tabNames.getValue(t), maxLines = 1, fontSize = 12.sp) }
                }
            }
            Box(Modifier.weight(1f)) {
                when (tab) {
                    MainTab.Chats -> ChatsScreen(app) { chat = it }
                    MainTab.Calls -> CallsScreen(app)
                    MainTab.Conf -> ConferencesScreen(app, onBack = {}, showBack = false)
                    MainTab.Contacts -> PeopleScreen(app, onBack = {}, showBack = false, onOpen = { contact = it })
                }
            }
        }
    }
    contact?.let { u -> ContactCard(app, u, onMessage = { c -> contact = null; chat = c }, onClose = { contact = null }) }
}

/** Шапка: имя, значок сервера (зелёный — сервер отвечает) и меню. */
@Composable
private fun ShellHeader(app: MesendzherApp, onPage: (String) -> Unit, onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var ok by remember { mutableStateOf<Boolean?>(null) }
    var menu by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { ok = withContext(Dispatchers.IO) { shellHeaderOk(app) } }
    Surface(color = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(app.session.displayName, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Значок сервера: нажатие — проверить ещё раз.
            Row(Modifier.clickable { scope.launch { ok = withContext(Dispatchers.IO) { serverBadgeOk(app) } } }.padding(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).background(when (ok) { true -> FlagGreenHi; false -> FlagRedHi; null -> FlagWhite }, CircleShape))
                Text(if (ok == true) " в сети" else if (ok == false) " нет связи" else " …", style = MaterialTheme.typography.bodySmall)
            }
            Box {
                Text("☰", style = MaterialTheme.typography.titleLarge, modifier = Modifier.clickable { menu = true }.padding(horizontal = 8.dp))
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem({ Text("Профиль") }, { menu = false; onPage("profile") })
                    DropdownMenuItem({ Text("Настройки") }, { menu = false; onPage("settings") })
                    DropdownMenuItem({ Text("Выйти") }, {
                        menu = false
                        scope.launch {
                            withContext(Dispatchers.IO) { app.api.logout() }
                            IncomingWatchService.stop(ctx)
                            onLogout()
                        }
                    })
                }
            }
        }
    }
}

/** Карточка контакта: аватар, должность, телефоны; «Написать» и «Позвонить». */
@Composable
private fun ContactCard(app: MesendzherApp, u: ApiClient.UserRow, onMessage: (ChatRow) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val err = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { SlimButton({ scope.launch { contactCardMessageAction(onMessage, app, u, err) } }) { Text("Написать") } },
        dismissButton = { SlimButton({ scope.launch { callUser(ctx, app, u) { err.value = it } } }) { Text("Позвонить") } },
        title = { Text(u.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                UserAvatar(app, u, 72.dp)
                if (u.title.isNotBlank()) Text(u.title)
                if (u.phoneWork.isNotBlank()) Text("Рабочий: ${u.phoneWork}")
                if (u.phoneMobile.isNotBlank()) Text("Мобильный: ${u.phoneMobile}")
                if (err.value.isNotBlank()) Text(err.value, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}
