/*
 * Fetches the user list from the app's API and returns it as is.
 */
package corp.mesendzher

class UsersLoader(private val app: MesendzherApp) {
    suspend fun load(): List<ApiClient.UserRow> {
        return app.api.users()
    }
}
