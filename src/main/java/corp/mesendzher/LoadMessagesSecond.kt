/*
 * Makes the same API call as loadMessagesFirst, fetching messages by chat id.
 */
package corp.mesendzher

suspend fun loadMessagesSecond(app: MesendzherApp, chat: ChatRow): List<MsgRow> {
    return app.api.messages(chat.id)
}
