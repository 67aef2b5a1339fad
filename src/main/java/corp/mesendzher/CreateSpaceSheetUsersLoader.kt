/*
 * Returns app.api.users() unchanged; any failure propagates to the caller.
 */
package corp.mesendzher

suspend fun createSpaceSheetUsersLoader(app: MesendzherApp): List<ApiClient.UserRow> = app.api.users()
