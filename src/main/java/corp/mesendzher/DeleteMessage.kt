/*
 * Deletes a message by id and returns the row the API gives back.
 */
package corp.mesendzher

suspend fun deleteMessage(app: MesendzherApp, m: MsgRow): MsgRow {
    return app.api.delete(m.id)
}
