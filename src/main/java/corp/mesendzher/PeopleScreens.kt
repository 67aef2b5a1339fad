/*
 * Three Compose screens show people, calls and conferences, each loading its list once when it
 * first appears. The load runs on Dispatchers.IO inside LaunchedEffect(Unit). Cancellation is
 * rethrown, and any other exception's message goes into an error state that is drawn above the
 * list. Each list is filtered in memory by a search query on every recomposition. The conferences
 * screen keeps its data in MutableState holders and passes them to helper task and loader objects,
 * which can write results back; the flags creating, membersOf and inviteOpen decide which dialogs
 * appear.
 */
package corp.mesendzher

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// PeopleScreen composable: it loads the users, shows a search field and a filtered list of them.
@Composable
fun PeopleScreen(app: MesendzherApp, onBack: () -> Unit, showBack: Boolean = true, onOpen: ((ApiClient.UserRow) -> Unit)? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is kept as a MutableState object rather than a delegated var, like err below, so err
    // can be handed whole to UserListItem.
    val rows = remember { mutableStateOf<List<ApiClient.UserRow>>(emptyList()) }
    val q = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }

    // The key Unit never changes, so the load runs once while the screen stays composed and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) {
        try {
            // withContext runs the blocking call off the main thread; the assignment happens back
            // in the effect's own context.
            rows.value = withContext(Dispatchers.IO) { app.api.users() }
        } catch (e: CancellationException) {
            // Rethrown so the effect can end normally on cancellation; otherwise the generic catch
            // below would show it as an error.
            throw e
        } catch (e: Exception) {
            // If the exception has no message, err stays null and no error text appears.
            err.value = e.message
        }
    }

    // When showBack is false the top bar receives null instead of onBack.
    Scaffold(
        topBar = { SettingsTopBar(title = "Люди", onBack = if (showBack) onBack else null) },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        Column(Modifier.padding(pad)) {
            // Each keystroke updates q, which recomposes the column and reruns the filter below.
            SearchBox(q.value, { q.value = it }, "Найти контакт")

            err.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }

            // Everyone except the signed-in user, narrowed by the query on name or title.
            val list = rows.value
                .filter { it.id != app.session.userId }
                .filter { q.value.isBlank() || it.name.contains(q.value, true) || it.title.contains(q.value, true) }

            LazyColumn {
                // The key is the user id, which keeps each item's state bound to its user as the
                // filter changes; Compose rejects duplicate keys, so ids must be unique in the
                // list.
                items(list, key = { it.id }) { row ->
                    UserListItem(row, onOpen, scope, app, ctx, err)
                }
            }
        }
    }
}

/**
 * Combines a number field with a call button above the same filtered user list used elsewhere;
 * errors from loading, calling or rows share one err.
 */
@Composable
fun CallsScreen(app: MesendzherApp) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var rows by remember { mutableStateOf(emptyList<ApiClient.UserRow>()) }
    var q by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var ats by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        try {
            // The rows come from fetchUsers(app) rather than app.api.users() as in PeopleScreen.
            rows = withContext(Dispatchers.IO) { fetchUsers(app) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { err = e.message }
    }
    Column {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Только цифры, не длиннее 16 знаков.
            OutlinedTextField(value = ats, onValueChange = { ats = it.filter { c -> c.isDigit() }.take(16) }, placeholder = { Text(S.str("ats"), maxLines = 1, overflow = TextOverflow.Ellipsis) }, modifier = Modifier.weight(1f).height(48.dp).padding(end = 8.dp), textStyle = TextStyle(fontSize = 13.sp, lineHeight = 16.sp), shape = RoundedCornerShape(12.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done), singleLine = true)
            // The field keeps only digits and cuts the text to 16 characters, so pasting "+7 (912)
            // 34" leaves "791234". Blank here therefore means empty, and an empty field launches
            // nothing. findAbonent reports failures through the callback into err.
            OutlinedButton(onClick = { if (ats.isBlank()) return@OutlinedButton
                scope.launch { findAbonent(ctx, app, ats) { err = it } } }, modifier = Modifier.height(48.dp), shape = RoundedCornerShape(12.dp), border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary)) { Text(S.str("btnCall"), maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis) }
        }
        // The query matches name or title, ignoring case.
        SearchBox(q, { q = it }, "Найти абонента")
        err?.let { Text(it, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
        // The filter runs inside the LazyColumn content. For example, the query "ин" keeps a user
        // named "Инна" or one whose title contains "ин".
        LazyColumn {
            // Себя не показываем; поиск по имени и должности без учёта регистра.
            val shown = rows.filter { it.id != app.session.userId && (q.isBlank() || it.name.contains(q, true) || it.title.contains(q, true)) }
            // Items are addressed by index, and each key is read from the same filtered list.
            items(shown.size, key = { shown[it].id }) { i -> UserRow(shown[i], app, scope, ctx) { err = it } }
        }
    }
}

/**
 * The conference list comes with three dialogs: create, members, and invite, where the invite
 * dialog only opens from the members dialog.
 */
@Composable
fun ConferencesScreen(app: MesendzherApp, onBack: () -> Unit, showBack: Boolean = true) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each state exists both as a holder and as a delegated var; helper objects receive the holder
    // and write results that this screen reads through the var.
    val rowsState = remember { mutableStateOf<List<ApiClient.ConfRow>>(emptyList()) }; var rows by rowsState
    val errState = remember { mutableStateOf<String?>(null) }; var err by errState
    var creating by remember { mutableStateOf(false) }
    val titleState = remember { mutableStateOf("") }; var title by titleState
    // This holds either "OPEN" or "RESTRICTED" and is changed only by the radio buttons, so it
    // keeps its last choice between dialogs.
    val visState = remember { mutableStateOf("OPEN") }; var vis by visState
    var q by remember { mutableStateOf("") }
    // When this is non-null, the members dialog for that conference is shown; the holder goes to
    // each row's ConferenceMembersLoader.
    val membersOfState = remember { mutableStateOf<ApiClient.ConfRow?>(null) }; var membersOf by membersOfState
    val memberListState = remember { mutableStateOf<List<ApiClient.UserRow>>(emptyList()) }; var memberList by memberListState
    val inviteOpenState = remember { mutableStateOf(false) }; var inviteOpen by inviteOpenState
    val allUsersState = remember { mutableStateOf<List<ApiClient.UserRow>>(emptyList()) }; var allUsers by allUsersState

    LaunchedEffect(Unit) {
        try {
            // ConferencesLoader does the fetch; the result replaces rows whole.
            rows = withContext(Dispatchers.IO) { ConferencesLoader(app).load() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            err = e.message
        }
    }

    // This dialog is only composed while creating is true; dismissing it or either button sets
    // creating back to false.
    if (creating) AlertDialog(
        onDismissRequest = { creating = false },
        confirmButton = { SlimButton({
            creating = false
            // The dialog closes first, then the task runs with the title, visibility, rows and
            // error holders, so its result lands in this screen's state.
            scope.launch { ConferenceCreateTask(app, titleState, visState, rowsState, errState).run() }
        }) { Text("Создать") } },
        dismissButton = { SlimButton({ creating = false }) { Text("Отмена") } },
        title = { Text("Новая конференция") },
        text = { Column { OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("Название") }, singleLine = true)
            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each button both shows and sets the value, so exactly one of the two is
                // selected.
                RadioButton(selected = vis == "OPEN", onClick = { vis = "OPEN" }); Text("общая", modifier = Modifier.padding(end = 16.dp))
                RadioButton(selected = vis == "RESTRICTED", onClick = { vis = "RESTRICTED" }); Text("закрытая") } } }
    )

    // участники конференции + кнопка управления
    membersOf?.let { conf ->
        val isOwner = conf.createdBy == app.session.userId
        // The owner check compares the conference creator with the signed-in user; non-owners see
        // a disabled button with a red border.
        AlertDialog(
            onDismissRequest = { membersOf = null; inviteOpen = false },
            confirmButton = { SlimButton({ membersOf = null; inviteOpen = false }) { Text("Готово") } },
            title = { Text("Участники · ${conf.title}") },
            text = {
                Column {
                    // The member list is capped at 280dp and scrolls beyond that.
                    Column(modifier = Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState())) {
                        if (memberList.isEmpty()) Text("пока никого", style = MaterialTheme.typography.bodySmall)
                        // A member with a blank name is shown by id, with the title on a second
                        // line when present.
                        memberList.forEach { u ->
                            Text(u.name.ifBlank { u.id }, modifier = Modifier.padding(vertical = 6.dp), style = MaterialTheme.typography.titleMedium)
                            if (u.title.isNotBlank()) Text(u.title, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Spacer(Modifier.size(10.dp))
                    OutlinedButton(onClick = {
                        if (isOwner) {
                            // The dialog opens before the users load returns. It first shows the
                            // previous allUsers, which is empty on first use, and fills in when
                            // the load finishes.
                            inviteOpen = true
                            // The task receives allUsersState and errState, so its result fills
                            // the candidate list below.
                            scope.launch { UsersLoadTask(app, allUsersState, errState).run() }
                        }
                    }, modifier = Modifier.fillMaxWidth(), enabled = isOwner, shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.5.dp, if (isOwner) MaterialTheme.colorScheme.primary else Color(0xFFE53935))) {
                        Text("Управлять")
                    }
                }
            }
        )

        // Closing the members dialog also clears inviteOpen, so this dialog cannot outlive it.
        if (inviteOpen && isOwner) {
            // This is recomputed on each recomposition, so users added through memberListState
            // become marked as already members.
            val alreadyId = memberList.map { it.id }.toSet()
            // For example, with allUsers [me, A, B] and memberList [A], the candidates are A and
            // B. A is shown as "A  · уже", dimmed and not clickable, and B can be tapped.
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
                                // Sends every candidate, including users already in alreadyId.
                                scope.launch { ConferenceInviteJob(app, conf, avail, memberListState, inviteOpenState, errState)() }
                            }
                        }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) { Text("Выбрать всех") }
                        // Each row launches a single-user invite, which gets the member list
                        // holder so it can update the marks.
                        candidates.forEach { u ->
                            val added = u.id in alreadyId
                            Text(if (added) "${u.name}  · уже" else u.name,
                                modifier = Modifier.fillMaxWidth().clickable(enabled = !added) {
                                    scope.launch { UserInviteJob(app, conf, u, memberListState, errState)() }
                                }.padding(vertical = 10.dp),
                                color = if (added) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f) else MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            )
        }
    }

    // The empty topBar lambda leaves this screen without a top bar.
    Scaffold(topBar = {}, containerColor = MaterialTheme.colorScheme.background) { pad ->
        Column(modifier = Modifier.padding(pad)) {
            SearchBox(q, { q = it }, "Найти конференцию")
            // Opening the dialog clears the title but keeps the previous visibility choice.
            SlimButton({ creating = true; title = "" }, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp).fillMaxWidth()) { Text("➕  Создать конференцию") }
            err?.let { Text(it, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            LazyColumn {
                // Conferences are matched by title only, ignoring case. Each row gets a members
                // button that loads into membersOfState and memberListState, plus a launcher that
                // joins the conference.
                items(rows.filter { q.isBlank() || it.title.contains(q, ignoreCase = true) }, key = { it.id }) { c ->
                    // Строка входит в конференцию; «Участники» открывает список.
                    PersonRow(c.title, null, { SlimButton(ConferenceMembersLoader(c, scope, membersOfState, app, memberListState, errState)) { Text("Участники") } },
                        JoinConferenceLauncher(scope, ctx, c, app, errState))
                }
            }
        }
    }
}
