package corp.mesendzher

class ConferenceMembersLoader(private val app: MesendzherApp, private val conf: ApiClient.ConfRow) {
    /**
     * Members are fetched by conference id alone; failures propagate to the caller.
     */
    suspend fun load(): List<ApiClient.UserRow> {
        val api = app.api
        return api.conferenceMembers(conf.id)
    }
}
