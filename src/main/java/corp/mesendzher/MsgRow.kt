/*
 * Immutable message record; replyToId defaults to empty when no reply.
 */
package corp.mesendzher

data class MsgRow(
    val id: String,
    val chatId: String,
    val authorId: String,
    val text: String,
    val seq: Long,
    val deleted: Boolean,
    val editedAt: Long,
    val replyToId: String = ""
)
