package corp.mesendzher

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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

@Composable
fun CallsScreen(app: MesendzherApp) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var rows by remember { mutableStateOf(emptyList<ApiClient.UserRow>()) }
    var q by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var ats by remember { mutableStateOf("") }
    // Runs once while this screen stays in composition. Recomposition does not reload. On failure
    // rows stay empty and only err is set.
    LaunchedEffect(Unit) {
        try {
            // Cancellation is rethrown so that leaving the screen stops the load instead of
            // showing it as an error.
            rows = withContext(Dispatchers.IO) { fetchUsers(app) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { err = e.message }
    }
    Column {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Только цифры, не длиннее 16 знаков.
            OutlinedTextField(value = ats, onValueChange = { ats = it.filter { c -> c.isDigit() }.take(16) }, placeholder = { Text(S.str("ats"), maxLines = 1, overflow = TextOverflow.Ellipsis) }, modifier = Modifier.weight(1f).height(48.dp).padding(end = 8.dp), textStyle = TextStyle(fontSize = 13.sp, lineHeight = 16.sp), shape = RoundedCornerShape(12.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done), singleLine = true)
            // The field keeps digits only, so blank here means empty. No call is started for it.
            androidx.compose.material3.OutlinedButton(onClick = { if (ats.isBlank()) return@OutlinedButton
                scope.launch { findAbonent(ctx, app, ats) { err = it } } }, modifier = Modifier.height(48.dp), shape = RoundedCornerShape(12.dp), border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary)) { Text(S.str("btnCall"), maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis) }
        }
        SearchBox(q, { q = it }, "Найти абонента")
        // One err is shared by loading, calling and row actions. The latest message wins and
        // nothing here clears it.
        err?.let { Text(it, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
        LazyColumn {
            // Себя не показываем; поиск по имени и должности без учёта регистра.
            val shown = rows.filter { it.id != app.session.userId && (q.isBlank() || it.name.contains(q, true) || it.title.contains(q, true)) }
            // Rows are keyed by id, so the ids must be unique, or the list fails.
            items(shown.size, key = { shown[it].id }) { i -> UserRow(shown[i], app, scope, ctx) { err = it } }
        }
    }
}
