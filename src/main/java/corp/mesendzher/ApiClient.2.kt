package corp.mesendzher

import org.json.JSONObject

/** Разбор файло-сообщения: text хранится как JSON {"fileId","name","mime","size","caption"}. */
fun MsgRow.attachment(): FileInfo? {
    // Plain text is rejected before parsing, so ordinary messages never reach the JSON exception
    // path.
    if (!text.trimStart().startsWith("{")) return null
    val o = runCatching { JSONObject(text) }.getOrNull() ?: return null
    // JSON without a fileId is treated as ordinary text, not a file.
    val id = o.optString("fileId"); if (id.isBlank()) return null
    return FileInfo(id, o.optString("name").ifBlank { "файл" }, o.optString("mime"), o.optLong("size"))
}

/** Отображаемый текст: у файла — имя (+подпись). */
fun MsgRow.displayText(): String {
    val a = attachment() ?: return text
    val cap = runCatching { org.json.JSONObject(text).optString("caption") }.getOrDefault("")
    val label = if (a.mime.startsWith("image/")) "🖼 ${a.name}" else "📎 ${a.name}"
    return if (cap.isNotBlank()) "$label\n$cap" else label
}
