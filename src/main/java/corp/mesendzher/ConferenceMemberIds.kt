package corp.mesendzher

/** Уже участвующие — чтобы в «добавить» их не было. */
fun MesendzherApp.conferenceMemberIds(id: String): Set<String> =
    runCatching { api.conferenceMembers(id).map { it.id }.toSet() }.getOrDefault(emptySet())
