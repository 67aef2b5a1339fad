/*
 * Fetches all chat rows from the API and returns them unchanged.
 */
package corp.mesendzher

suspend fun loadChatRows(app: MesendzherApp): List<ChatRow> {
    return app.api.chats()
}
