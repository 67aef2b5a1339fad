package corp.mesendzher

/** Вложение файло-сообщения (см. MsgRow.attachment). */
data class FileInfo(val id: String, val name: String, val mime: String, val size: Long)
