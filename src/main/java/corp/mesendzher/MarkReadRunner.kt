package corp.mesendzher

/** Отметка чата прочитанным; ошибка возвращается в Result. */
internal class MarkReadRunner(
    private val app: MesendzherApp,
    private val chat: ChatRow,
    private val maxSeq: Long,
) {
    /**
     * Any exception from markRead becomes a failed Result instead of propagating.
     */
    suspend operator fun invoke(): Result<Unit> = runCatching {
        app.api.markRead(chat.id, maxSeq)
    }
}
