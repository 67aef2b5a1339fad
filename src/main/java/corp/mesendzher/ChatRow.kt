package corp.mesendzher

/**
 * Карточка чата из списка /v1/chats; поля в порядке, в котором их собирает ApiClient.
 */
data class ChatRow(
    val id: String,
    val title: String,
    val spaceId: String,
    val visibility: String,
    val type: String,
    val lastActivityAt: Long,
    val serverSeq: Long,
    val readSeq: Long,
    val createdBy: String,
    val createdByName: String,
    val othersReadSeq: Long,
    val peerUserId: String,
)
