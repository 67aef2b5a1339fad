/*
 * Builds a conference from the title and visibility states with no initial members.
 */
package corp.mesendzher

import androidx.compose.runtime.MutableState

class ConferenceCreator(
    private val app: MesendzherApp,
    private val title: MutableState<String>,
    private val vis: MutableState<String>
) {
    suspend fun create(): ApiClient.ConfRow {
        val typed = title.value
        // A blank title, whether empty or only spaces, falls back to the default name.
        val name = if (typed.isBlank()) "Конференция" else typed
        return app.api.createConference(name, emptyList(), vis.value)
    }
}
