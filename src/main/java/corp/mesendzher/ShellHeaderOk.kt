/*
 * Reports whether the server answers a ping; any thrown error counts as false.
 */
package corp.mesendzher

suspend fun shellHeaderOk(app: MesendzherApp): Boolean = try {
    app.api.ping()
} catch (e: Throwable) {
    false
}
