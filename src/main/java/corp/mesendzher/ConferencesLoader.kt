/*
 * Fetches the conference list from the app's API and returns it as is.
 */
package corp.mesendzher

class ConferencesLoader(private val app: MesendzherApp) {
    suspend fun load(): List<ApiClient.ConfRow> {
        return app.api.conferences()
    }
}
