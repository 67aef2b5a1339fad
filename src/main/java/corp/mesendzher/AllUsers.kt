package corp.mesendzher

/** Все пользователи — для добавления в разговор. */
fun MesendzherApp.allUsers(): List<ApiClient.UserRow> = runCatching { api.users() }.getOrDefault(emptyList())
