/*
 * Fetches the given chat's message rows from the API by chat id.
 */
package corp.mesendzher

suspend fun loadMessagesFirst(app: MesendzherApp, chat: ChatRow): List<MsgRow> {
    return app.api.messages(chat.id)
}
