/*
 * Sends text to the given chat and returns the message row from the API.
 */
package corp.mesendzher

suspend fun sendMessage(app: MesendzherApp, c: ChatRow, text: String): MsgRow {
    return app.api.send(c.id, text)
}
