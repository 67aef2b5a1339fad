/*
 * Sends an invitation for the given user ids to one conference through the app's API.
 */
package corp.mesendzher

class ConferenceInviteTask(
    private val app: MesendzherApp,
    private val conf: ApiClient.ConfRow,
    private val ids: List<String>
) {
    suspend fun invite() {
        app.api.inviteConference(conf.id, ids)
    }
}
