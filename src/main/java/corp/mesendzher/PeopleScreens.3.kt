package corp.mesendzher

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ConferencesScreen(app: MesendzherApp, onBack: () -> Unit, showBack: Boolean = true) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var rows by remember { mutableStateOf<List<ApiClient.ConfRow>>(emptyList()) }
    var err by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("") }
    var vis by remember { mutableStateOf("OPEN") }
    var q by remember { mutableStateOf("") }
    var membersOf by remember { mutableStateOf<ApiClient.ConfRow?>(null) }
    var memberList by remember { mutableStateOf<List<ApiClient.UserRow>>(emptyList()) }
    var inviteOpen by remember { mutableStateOf(false) }
    var allUsers by remember { mutableStateOf<List<ApiClient.UserRow>>(emptyList()) }

    // Runs once when the screen enters composition. Later refreshes come only from creating a
    // conference.
    LaunchedEffect(Unit) {
        try {
            rows = withContext(Dispatchers.IO) { app.api.conferences(app.session.token) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen cancels the load quietly instead
            // of showing it as an error text.
            throw e
        } catch (e: Exception) {
            err = e.message
        }
    }

    if (creating) AlertDialog(
        onDismissRequest = { creating = false },
        confirmButton = { SlimButton({
            // The dialog closes before the request starts. A failure shows up in err on the main
            // screen, not in the dialog.
            creating = false
            scope.launch {
                try {
                    // Create and re-fetch run in one IO block, so the list shows the server's
                    // state after creation. If createConference throws, the list stays as it was
                    // and only err changes.
                    rows = withContext(Dispatchers.IO) {
                        app.api.createConference(app.session.token, title.trim(), vis)
                        app.api.conferences(app.session.token)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    err = e.message
                }
            }
        }) { Text("Создать") } },
        dismissButton = { SlimButton({ creating = false }) { Text("Отмена") } },
        title = { Text("Новая конференция") },
        text = { Column { OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("Название") }, singleLine = true)
            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = vis == "OPEN", onClick = { vis = "OPEN" }); Text("общая", modifier = Modifier.padding(end = 16.dp))
                RadioButton(selected = vis == "RESTRICTED", onClick = { vis = "RESTRICTED" }); Text("закрытая") } } }
    )

    // участники конференции + кнопка управления
    membersOf?.let { conf ->
        val isOwner = conf.createdBy == app.session.userId
        AlertDialog(
            onDismissRequest = { membersOf = null; inviteOpen = false },
            confirmButton = { SlimButton({ membersOf = null; inviteOpen = false }) { Text("Готово") } },
            title = { Text("Участники · ${conf.title}") },
            text = {
                Column {
                    // Height is capped at 280dp so a long member list scrolls inside the dialog.
                    Column(modifier = Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState())) {
                        // Shown only when there are no members.
                        if (memberList.isEmpty()) Text("пока никого", style = MaterialTheme.typography.bodySmall)
                        memberList.forEach { u ->
                            Text(u.name.ifBlank { u.id }, modifier = Modifier.padding(vertical = 6.dp), style = MaterialTheme.typography.titleMedium)
                            if (u.title.isNotBlank()) Text(u.title, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Spacer(Modifier.size(10.dp))
                    // The button is disabled for non-owners, and onClick repeats the isOwner
                    // check. The red border marks the disabled state.
                    OutlinedButton(onClick = {
                        if (isOwner) {
                            // The dialog opens before searchUsers returns. It first shows the
                            // previous allUsers, which is empty on first use, and fills in when
                            // the load finishes.
                            inviteOpen = true
                            scope.launch {
                                try {
                                    allUsers = withContext(Dispatchers.IO) { app.api.searchUsers(app.session.token) }
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    err = e.message
                                }
                            }
                        }
                    }, modifier = Modifier.fillMaxWidth(), enabled = isOwner, shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.5.dp, if (isOwner) MaterialTheme.colorScheme.primary else Color(0xFFE53935))) {
                        Text("Управлять")
                    }
                }
            }
        )

        // Also gated on isOwner, so this dialog cannot appear for a non-owner even if inviteOpen
        // is left true.
        if (inviteOpen && isOwner) {
            // A set gives constant-time membership checks for each candidate row.
            val alreadyId = memberList.map { it.id }.toSet()
            // Only the current user is dropped. Existing members stay listed, but are greyed and
            // not clickable.
            val candidates = allUsers.filter { it.id != app.session.userId }
            AlertDialog(
                onDismissRequest = { inviteOpen = false },
                confirmButton = { SlimButton({ inviteOpen = false }) { Text("Закрыть") } },
                title = { Text("Добавить участников", style = MaterialTheme.typography.headlineSmall) },
                text = {
                    Column(modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                        // Выбрать всех
                        OutlinedButton(onClick = {
                            val avail = candidates.map { it.id }
                            if (avail.isNotEmpty()) {
                                scope.launch {
                                    try {
                                        memberList = withContext(Dispatchers.IO) {
                                            // Sends every candidate, including users already in
                                            // alreadyId. On success the member list is re-read
                                            // from the server.
                                            app.api.addMembers(app.session.token, conf.id, avail)
                                            app.api.members(app.session.token, conf.id)
                                        }
                                        // The dialog closes only after a successful add. On
                                        // failure it stays open and err is set behind it.
                                        inviteOpen = false
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        err = e.message
                                    }
                                }
                            }
                        }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) { Text("Выбрать всех") }
                        candidates.forEach { u ->
                            val added = u.id in alreadyId
                            Text(if (added) "${u.name}  · уже" else u.name,
                                modifier = Modifier.fillMaxWidth().clickable(enabled = !added) {
                                    scope.launch {
                                        try {
                                            memberList = withContext(Dispatchers.IO) {
                                                app.api.addMember(app.session.token, conf.id, u.id)
                                                app.api.members(app.session.token, conf.id)
                                            }
                                        } catch (e: CancellationException) {
                                            throw e
                                        } catch (e: Exception) {
                                            err = e.message
                                        }
                                    }
                                }.padding(vertical = 10.dp),
                                color = if (added) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f) else MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            )
        }
    }

    Scaffold(topBar = {}, containerColor = MaterialTheme.colorScheme.background) { pad ->
        Column(modifier = Modifier.padding(pad)) {
            SearchBox(q, { q = it }, "Найти конференцию")
            // Only the title is cleared when the dialog opens. vis keeps the last chosen
            // visibility.
            SlimButton({ creating = true; title = "" }, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp).fillMaxWidth()) { Text("➕  Создать конференцию") }
            err?.let { Text(it, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            LazyColumn {
                // A blank query shows all rows, and matching ignores case. Keys are conference
                // ids, which must be unique, because LazyColumn rejects duplicate keys.
                items(rows.filter { q.isBlank() || it.title.contains(q, ignoreCase = true) }, key = { it.id }) { c ->
                    PersonRow(c.title, null) { app.conversationId = c.id; app.screen = Screen.Stories }
                }
            }
        }
    }
}
