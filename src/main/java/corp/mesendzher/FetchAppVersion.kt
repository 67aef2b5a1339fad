/*
 * Fetches the app version information from the API client and returns it.
 */
package corp.mesendzher

internal suspend fun fetchAppVersion(app: MesendzherApp): ApiClient.AppVer = app.api.appVersion()
