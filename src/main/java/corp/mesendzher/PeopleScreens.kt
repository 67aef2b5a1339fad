package corp.mesendzher

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// PeopleScreen composable: it loads the users, shows a search field and a filtered list of them.
@Composable
fun PeopleScreen(app: MesendzherApp, onBack: () -> Unit, showBack: Boolean = true, onOpen: ((ApiClient.UserRow) -> Unit)? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<ApiClient.UserRow>>(emptyList()) }
    val q = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the list loads once when the screen enters composition and is not reloaded
    // on recomposition.
    LaunchedEffect(Unit) {
        try {
            // The search text is applied locally below, not passed to this request. The network
            // call runs off the main thread.
            rows.value = withContext(Dispatchers.IO) { app.api().users("") }
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen cancels the load instead of it being caught
            // below and shown as an error.
            throw e
        } catch (e: Exception) {
            // If the exception has no message, err stays null and nothing is shown.
            err.value = e.message
        }
    }

    Scaffold(
        topBar = { SettingsTopBar(title = "Люди", onBack = null) },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        Column(Modifier.padding(pad)) {
            SearchBox(q.value, { q.value = it }, "Найти контакт")

            err.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }

            // Everyone except the signed-in user, narrowed by the query on name or title.
            val list = rows.value
                .filter { it.id != app.session.userId }
                .filter { q.value.isBlank() || it.name.contains(q.value, true) || it.title.contains(q.value, true) }

            LazyColumn {
                // Keys must be unique: two rows with the same id make LazyColumn throw.
                items(list, key = { it.id }) { row ->
                    UserListItem(row, onOpen, scope, app, ctx, err)
                }
            }
        }
    }
}
