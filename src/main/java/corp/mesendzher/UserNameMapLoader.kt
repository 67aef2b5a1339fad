package corp.mesendzher

/** Загрузка карты id → имя пользователя. */
internal class UserNameMapLoader(
    private val app: MesendzherApp,
) {
    /**
     * For duplicate ids, the last user's name wins in the map.
     */
    suspend operator fun invoke(): Map<String, String> =
        app.api.users().associate { it.id to it.name }
}
