package corp.mesendzher

import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Request
import org.json.JSONObject

/**
 * Поток событий сервера: GET /v1/events, по JSON-объекту на строку. listen блокирует вызывающий
 * (фоновый) поток и переподключается после обрыва, пока не вызван stop().
 */
class EventStream(private val session: SessionStore) {
    private val http = ApiClient(session).http.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    @Volatile private var stopped = false
    @Volatile private var call: Call? = null

    fun listen(onEvent: (ServerEvent) -> Unit) {
        while (!stopped) {
            try {
                val req = Request.Builder().url(session.baseUrl + "/v1/events")
                    .header("Authorization", "Bearer ${session.access}").get().build()
                val c = http.newCall(req).also { call = it }
                if (stopped) break
                c.execute().use { resp ->
                    if (!resp.isSuccessful) throw ApiException(resp.code, "events ${resp.code}")
                    val src = resp.body!!.source()
                    while (!stopped) {
                        val line = src.readUtf8Line() ?: break
                        if (line.isNotBlank()) onEvent(parse(JSONObject(line)))
                    }
                }
            } catch (e: Exception) {
                if (stopped) break
            }
            // Пауза перед переподключением.
            try { Thread.sleep(2000) } catch (e: InterruptedException) { break }
        }
    }

    fun stop() {
        stopped = true
        call?.cancel()
    }

    private fun parse(o: JSONObject): ServerEvent = when (val type = o.optString("type")) {
        "message.upsert" -> o.getJSONObject("message").let { m ->
            ServerEvent.MessageUpsert(MsgRow(m.optString("messageId"), m.optString("chatId"),
                m.optString("authorUserId"), m.optString("text"),
                m.optLong("serverSeq"), m.optBoolean("deletedForParticipants"),
                m.optLong("editedAt"), m.optString("replyToMessageId")))
        }
        "call.ended" -> ServerEvent.CallEnded(o.optString("callId"))
        "call.incoming" -> o.getJSONObject("incoming").let { i ->
            ServerEvent.Incoming(IncomingCall(i.optString("callId"), i.optString("fromUserId"), i.optString("fromName")))
        }
        "ping" -> ServerEvent.Ping
        "hello" -> ServerEvent.Hello
        else -> ServerEvent.Other(type)
    }
}
