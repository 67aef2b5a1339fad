/*
 * Wraps a JSON-over-HTTP messaging backend. Each endpoint method builds an OkHttp request against
 * session.baseUrl, usually passes it through authed to add the bearer access token, and sends it
 * synchronously through call. call turns non-2xx replies into ApiException and parses the body as
 * a JSONObject. Replies are mapped field by field into row types: missing optional fields become
 * "", 0 or false, while fields read with getString throw JSONException when absent. SessionStore
 * is shared mutable state: login fills in tokens and identity, getMe and downloadAvatar mirror
 * profile data into it, and logout clears it, so login must come before any authenticated call.
 * Every network method blocks its calling thread on execute().
 */
package corp.mesendzher

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** REST client for the mesendzher backend. */
class ApiClient(private val session: SessionStore) {

    /**
     * Media type attached to every JSON request body built in this class.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // The server certificate and host name are checked against the system trust store.
    internal val http: OkHttpClient = httpClient()

    /**
     * There is no interceptor, so the Authorization header is added per request by authed.
     * Connecting may take up to 15 s and each read up to 30 s before an IOException is thrown.
     */
    private fun httpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private fun url(path: String) = session.baseUrl + path

    /**
     * Reads the whole body as a string before checking status, and use closes the response on
     * every path. Transport failures from execute propagate as IOException, not ApiException. A
     * blank successful body becomes an empty JSONObject, so callers using optX get defaults and
     * callers using getString throw. A body that is not a JSON object, such as an array, throws
     * JSONException.
     */
    private fun call(req: Request): JSONObject {
        http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // Prefers the server's "message" field. An error body that is not JSON, such as an
                // HTML page, falls back to the raw text. If both are blank, the message becomes
                // e.g. "http 503".
                val msg = runCatching { JSONObject(raw).optString("message", raw) }.getOrDefault(raw)
                throw ApiException(resp.code, msg.ifBlank { "http ${resp.code}" })
            }
            return if (raw.isBlank()) JSONObject() else JSONObject(raw)
        }
    }

    /**
     * Mutates and returns the same builder. A blank token adds no header, so the request goes out
     * unauthenticated and the server's refusal surfaces as ApiException.
     */
    private fun authed(b: Request.Builder): Request.Builder {
        val tok = session.access
        if (tok.isNotBlank()) b.header("Authorization", "Bearer $tok")
        return b
    }

    /**
     * Sent without authed, since no token exists yet. Build.MODEL is used as both deviceId and
     * deviceName. getString throws JSONException if either token or the "me" object is missing.
     */
    fun login(username: String, password: String) {
        val body = JSONObject()
            .put("username", username).put("password", password)
            .put("device", JSONObject().put("deviceId", Build.MODEL).put("platform", "android").put("deviceName", Build.MODEL))
            .toString().toRequestBody(jsonType)
        val resp = call(Request.Builder().url(url("/v1/auth/login")).post(body).build())
        // Tokens are stored before getMe runs below, because authed reads session.access. The
        // trailing getMe is wrapped in runCatching, so a failing profile fetch does not fail the
        // login.
        session.access = resp.getString("accessToken")
        session.refresh = resp.getString("refreshToken")
        val me = resp.getJSONObject("me")
        session.userId = me.getString("userId")
        session.displayName = me.getString("displayName")
        // Refresh own profile from the directory.
        runCatching { getMe() }
    }

    /** Create a space with optional members. */
    fun createSpace(title: String, description: String, members: List<String>): SpaceRow {
        // An empty member list still sends "memberIds" as an empty array.
        val arr = JSONArray().also { a -> members.forEach { a.put(it) } }
        val resp = call(
            authed(Request.Builder().url(url("/v1/spaces")))
                .post(JSONObject().put("title", title).put("description", description).put("memberIds", arr).toString().toRequestBody(jsonType)).build(),
        )
        // Accepts the space either wrapped under "space" or as the top-level object. All fields
        // use optString here, so a missing id yields "" instead of an exception.
        val s = resp.optJSONObject("space") ?: resp
        return SpaceRow(s.optString("spaceId"), s.optString("title"), s.optString("description"), s.optString("myRole"), s.optInt("openChatCount"))
    }

    fun spaces(): List<SpaceRow> {
        // A missing "spaces" array is treated as an empty list.
        val arr = call(
            authed(Request.Builder().url(url("/v1/spaces"))).get().build(),
        ).optJSONArray("spaces") ?: JSONArray()
        return buildList {
            for (i in 0 until arr.length()) {
                val s = arr.getJSONObject(i)
                // spaceId is read with getString, so one entry without it aborts the whole list
                // with JSONException.
                add(SpaceRow(s.getString("spaceId"), s.optString("title"), s.optString("description"), s.optString("myRole"), s.optInt("openChatCount")))
            }
        }
    }

    /** Chats, optionally limited to one space. */
    fun chats(spaceId: String? = null): List<ChatRow> {
        // A null or blank spaceId lists all chats. Otherwise the id is appended unencoded as a
        // query parameter.
        val path = if (spaceId.isNullOrBlank()) "/v1/chats" else "/v1/chats?spaceId=$spaceId"
        val arr = call(authed(Request.Builder().url(url(path))).get().build()).optJSONArray("chats") ?: JSONArray()
        return buildList {
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                // A blank title is replaced by a fixed default. The mapping is the same as
                // parseChat, and chatId is required.
                add(ChatRow(c.getString("chatId"), c.optString("title").ifBlank { "Чат" }, c.optString("spaceId"),
                    c.optString("visibility"), c.optString("type"),
                    c.optLong("lastActivityAt"), c.optLong("serverSeq"), c.optLong("readSeq"),
                    c.optString("createdBy"), c.optString("createdByName"),
                    c.optLong("othersReadSeq"), c.optString("peerUserId")))
            }
        }
    }

    fun messages(chatId: String): List<MsgRow> {
        // At most 50 messages are requested, and there is no paging parameter.
        val arr = call(
            authed(Request.Builder().url(url("/v1/messages?chatId=$chatId&limit=50"))).get().build(),
        ).optJSONArray("messages") ?: JSONArray()
        return buildList {
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                add(MsgRow(m.optString("messageId"), m.optString("chatId"),
                    m.optString("authorUserId"), m.optString("text"),
                    m.optLong("serverSeq"), m.optBoolean("deletedForParticipants"),
                    m.optLong("editedAt"), m.optString("replyToMessageId")))
            }
        }.reversed()
    }

    /** POST /v1/messages {chatId, clientNonce, type, text[, replyToMessageId]} */
    fun send(chatId: String, text: String, replyTo: String = ""): MsgRow {
        // Each call generates a fresh random clientNonce, so calling send again for the same text
        // produces a distinct nonce. clientSentAt is the device's epoch milliseconds.
        val body = JSONObject()
            .put("chatId", chatId)
            .put("clientNonce", UUID.randomUUID().toString())
            .put("type", "TEXT").put("text", text)
            .put("clientSentAt", System.currentTimeMillis())
        // With the default empty replyTo, the field is omitted entirely rather than sent blank.
        if (replyTo.isNotBlank()) body.put("replyToMessageId", replyTo)
        val m = call(authed(Request.Builder().url(url("/v1/messages")))
            .post(body.toString().toRequestBody(jsonType)).build())
        // The reply is the message object itself at top level, not wrapped.
        return MsgRow(m.optString("messageId"), m.optString("chatId"),
            m.optString("authorUserId"), m.optString("text"),
            m.optLong("serverSeq"), m.optBoolean("deletedForParticipants"),
            m.optLong("editedAt"), m.optString("replyToMessageId"))
    }

    fun edit(messageId: String, text: String): MsgRow {
        val body = JSONObject().put("text", text).toString().toRequestBody(jsonType)
        // Returns the server's updated message, whose editedAt reflects the edit.
        val m = call(authed(Request.Builder().url(url("/v1/messages/$messageId/edit"))).post(body).build())
        return MsgRow(m.optString("messageId"), m.optString("chatId"),
            m.optString("authorUserId"), m.optString("text"),
            m.optLong("serverSeq"), m.optBoolean("deletedForParticipants"),
            m.optLong("editedAt"), m.optString("replyToMessageId"))
    }

    /**
     * Deletion is a POST with an empty JSON object body, not an HTTP DELETE. The returned row
     * carries deletedForParticipants from the server.
     */
    fun delete(messageId: String): MsgRow {
        val m = call(authed(Request.Builder().url(url("/v1/messages/$messageId/delete")))
            .post("{}".toRequestBody(jsonType)).build())
        return MsgRow(m.optString("messageId"), m.optString("chatId"),
            m.optString("authorUserId"), m.optString("text"),
            m.optLong("serverSeq"), m.optBoolean("deletedForParticipants"),
            m.optLong("editedAt"), m.optString("replyToMessageId"))
    }

    /** Own profile — also mirrored into SessionStore. */
    fun getMe(): JSONObject {
        // Accepts the profile wrapped under "user" or flat, and returns that inner object rather
        // than the full reply.
        val me = call(authed(Request.Builder().url(url("/v1/directory/me"))).get().build())
        val u = me.optJSONObject("user") ?: me
        // displayName keeps its current session value when the field is absent. The phones are
        // overwritten with "" when absent.
        session.displayName = u.optString("displayName", session.displayName)
        session.phoneWork = u.optString("phoneWork")
        session.phoneMobile = u.optString("phoneMobile")
        return u
    }

    /** Participants of a chat. */
    fun chatMembers(chatId: String): List<MemberRow> {
        // A reply without "members" yields an empty list. Entries use optString, so missing fields
        // become "".
        val arr = call(authed(Request.Builder().url(url("/v1/chats/$chatId/members"))).get().build())
            .optJSONArray("members") ?: JSONArray()
        return buildList {
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                add(MemberRow(m.optString("userId"), m.optString("displayName"), m.optString("title"), m.optString("role")))
            }
        }
    }

    data class MemberRow(val id: String, val name: String, val title: String, val role: String)

    /** POST /v1/chats/{id}/members — add directory users. */
    fun addMembers(chatId: String, ids: List<String>) {
        /**
         * Ids are sent in the given order, duplicates included.
         */
        val arr = JSONArray().also { a -> ids.forEach { a.put(it) } }
        call(authed(Request.Builder().url(url("/v1/chats/$chatId/members")))
            .post(JSONObject().put("userIds", arr).toString().toRequestBody(jsonType)).build())
    }

    /** DELETE /v1/chats/{id}/members/{uid} */
    fun removeMember(chatId: String, userId: String) {
        // HTTP DELETE with no body. A blank success body is accepted by call.
        call(authed(Request.Builder().url(url("/v1/chats/$chatId/members/$userId")).delete()).build())
    }

    /** Fresh chat card by id. */
    fun chat(chatId: String): ChatRow {
        // Accepts the chat wrapped under "chat" or flat. Missing chatId throws.
        val r = call(authed(Request.Builder().url(url("/v1/chats/$chatId"))).get().build())
        val c = r.optJSONObject("chat") ?: r
        return ChatRow(c.getString("chatId"), c.optString("title").ifBlank { "Чат" }, c.optString("spaceId"),
            c.optString("visibility"), c.optString("type"),
            c.optLong("lastActivityAt"), c.optLong("serverSeq"), c.optLong("readSeq"),
            c.optString("createdBy"), c.optString("createdByName"),
            c.optLong("othersReadSeq"), c.optString("peerUserId"))
    }

    /** DELETE /v1/chats/{id} */
    fun deleteChat(chatId: String) {
        // The parsed reply is discarded; only success or ApiException matters to callers.
        call(authed(Request.Builder().url(url("/v1/chats/$chatId")).delete()).build())
    }

    /** DELETE /v1/spaces/{id} */
    fun deleteSpace(spaceId: String) {
        call(authed(Request.Builder().url(url("/v1/spaces/$spaceId")).delete()).build())
    }

    /** POST /v1/directory/me/avatar (multipart, field "file"). */
    fun uploadAvatar(bytes: ByteArray) {
        // The filename is always "avatar.jpg" and the type always image/jpeg, whatever format the
        // bytes are in.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "avatar.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        call(authed(Request.Builder().url(url("/v1/directory/me/avatar"))).post(body).build())
    }

    /** Download a user's avatar thumbnail to filesDir/avatar-{uid}.jpg. Returns path or "" if none. */
    fun downloadAvatar(ctx: Context, userId: String = session.userId): String {
        // A blank argument falls back to the signed-in user. Other users' avatars are fetched
        // through the same endpoint with a userId query.
        val uid = userId.ifBlank { session.userId }
        val req = authed(Request.Builder().url(url("/v1/directory/me/avatar?userId=$uid"))).get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) { if (uid == session.userId) session.avatarPath = ""; return "" }
            // One file per user id, overwritten on each successful download.
            val out = File(ctx.filesDir, "avatar-$uid.jpg")
            // With no response body nothing is written, so a file saved earlier for that user
            // would remain and its path would be returned.
            resp.body?.bytes()?.let { out.writeBytes(it) }
            // An empty file yields "" and does not update session.avatarPath.
            if (!out.exists() || out.length() == 0L) return ""
            if (uid == session.userId) session.avatarPath = out.absolutePath
            return out.absolutePath
        }
    }

    /** PATCH /v1/directory/me — personal data (name, phones). */
    fun updateProfile(name: String, phoneWork: String, phoneMobile: String) {
        // All three fields are always sent, so a blank argument is sent as an empty string. The
        // session mirror is not updated here; getMe refreshes it.
        val body = JSONObject()
            .put("displayName", name)
            .put("phoneWork", phoneWork).put("phoneMobile", phoneMobile)
            .toString().toRequestBody(jsonType)
        call(authed(Request.Builder().url(url("/v1/directory/me"))).patch(body).build())
    }

    /**
     * Shared chat mapping: getString on "chatId" throws JSONException when it is missing, and a
     * blank title gets the fixed default.
     */
    fun parseChat(c: JSONObject) = ChatRow(
        c.getString("chatId"), c.optString("title").ifBlank { "Чат" }, c.optString("spaceId"),
        c.optString("visibility"), c.optString("type"),
        c.optLong("lastActivityAt"), c.optLong("serverSeq"), c.optLong("readSeq"),
        c.optString("createdBy"), c.optString("createdByName"),
        c.optLong("othersReadSeq"), c.optString("peerUserId"))

    /** POST /v1/chats/direct {userId} — DIRECT chat with a user. */
    fun directChat(userId: String): ChatRow {
        val c = call(authed(Request.Builder().url(url("/v1/chats/direct")))
            .post(JSONObject().put("userId", userId).toString().toRequestBody(jsonType)).build())
        // Accepts the chat wrapped under "chat" or flat.
        val chat = c.optJSONObject("chat") ?: c
        return parseChat(chat)
    }

    /** POST /v1/chats — creates a chat with selected members. */
    fun createChat(title: String, visibility: String, members: List<String>, spaceId: String = ""): ChatRow {
        val arr = JSONArray().also { a -> members.forEach { a.put(it) } }
        // With no space, "spaceId" is sent as an empty string rather than omitted.
        val body = JSONObject().put("title", title).put("visibility", visibility)
            .put("memberIds", arr).put("spaceId", spaceId).toString().toRequestBody(jsonType)
        val c = call(authed(Request.Builder().url(url("/v1/chats"))).post(body).build())
        // The reply is parsed as a flat chat object with no "chat" unwrapping, unlike directChat.
        return parseChat(c)
    }

    data class Uploaded(val id: String, val name: String, val mime: String)

    /** POST /v1/files multipart (chatId + file) → fileId/filename/mime. */
    fun uploadFile(chatId: String, name: String, mime: String, bytes: ByteArray): Uploaded {
        /**
         * A blank mime falls back to application/octet-stream. toMediaType throws
         * IllegalArgumentException for a malformed mime string.
         */
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("chatId", chatId)
            .addFormDataPart("file", name, bytes.toRequestBody(mime.ifBlank { "application/octet-stream" }.toMediaType()))
            .build()
        val r = call(authed(Request.Builder().url(url("/v1/files"))).post(body).build())
        /**
         * fileId is required. The server's filename and mime are preferred, and the caller's
         * values are used when absent.
         */
        return Uploaded(r.getString("fileId"), r.optString("filename", name), r.optString("mime", mime))
    }

    /** POST /v1/messages/file {chatId, fileId, caption} → message. */
    fun sendFile(chatId: String, fileId: String, caption: String): MsgRow {
        // Second step of sending a file: the fileId comes from a prior uploadFile call.
        val body = JSONObject().put("chatId", chatId).put("fileId", fileId).put("caption", caption)
            .toString().toRequestBody(jsonType)
        val m = call(authed(Request.Builder().url(url("/v1/messages/file"))).post(body).build())
        return MsgRow(m.optString("messageId"), m.optString("chatId"), m.optString("authorUserId"),
            m.optString("text"), m.optLong("serverSeq"), m.optBoolean("deletedForParticipants"),
            m.optLong("editedAt"), m.optString("replyToMessageId"))
    }

    /** GET /v1/files/{id} bytes → cache file, returns it. */
    fun cacheFile(ctx: Context, fileId: String): File {
        // The cache file is keyed only by fileId.
        val dst = File(ctx.cacheDir, "att_$fileId")
        // Any existing non-empty file is returned without contacting the server.
        if (dst.exists() && dst.length() > 0) return dst
        val req = authed(Request.Builder().url(url("/v1/files/$fileId"))).get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "файл ${resp.code}")
            // An interrupted download is not left in the cache as a complete file.
            try { dst.outputStream().use { resp.body!!.byteStream().copyTo(it) } } catch (e: Exception) { dst.delete(); throw e }
        }
        // Reached only after a complete copy, so the returned file holds the full body.
        return dst
    }

    /** GET file → cache → open via FileProvider (VIEW intent). */
    fun openFile(ctx: Context, fileId: String, name: String) {
        // The cache name comes from the display name with "/" replaced by "_", so two files with
        // the same name share one cache file. Unlike cacheFile, this always downloads again.
        val dst = File(ctx.cacheDir, name.replace('/', '_'))
        val req = authed(Request.Builder().url(url("/v1/files/$fileId"))).get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "файл ${resp.code}")
            dst.outputStream().use { resp.body!!.byteStream().copyTo(it) }
        }
        // The authority packageName + ".files" must match a declared FileProvider whose paths
        // cover cacheDir; otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", dst)
        val mime = ctx.contentResolver.getType(uri) ?: "*/*"
        // The chooser carries FLAG_GRANT_READ_URI_PERMISSION so the chosen app can read the
        // content URI.
        ctx.startActivity(Intent.createChooser(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            name))
    }

    /** POST /v1/chats/{id}/read {readSeq}. */
    fun markRead(chatId: String, readSeq: Long) {
        // Reports the highest sequence the user has read in the chat.
        val body = JSONObject().put("readSeq", readSeq).toString().toRequestBody(jsonType)
        call(authed(Request.Builder().url(url("/v1/chats/$chatId/read"))).post(body).build())
    }

    /**
     * Defaults let conferenceMembers fill only id, name and title.
     */
    data class UserRow(
        val id: String, val name: String, val title: String,
        val phoneWork: String = "", val phoneMobile: String = "", val avatarFileId: String = "",
    )

    /** Corporate directory users. */
    fun users(): List<UserRow> {
        val arr = call(authed(Request.Builder().url(url("/v1/directory/users"))).get().build())
            .optJSONArray("users") ?: JSONArray()
        return buildList {
            for (i in 0 until arr.length()) {
                val u = arr.getJSONObject(i)
                // userId is required. Phones and avatarFileId become "" when absent.
                add(UserRow(u.getString("userId"), u.optString("displayName"),
                    u.optString("title"), u.optString("phoneWork"),
                    u.optString("phoneMobile"), u.optString("avatarFileId")))
            }
        }
    }

    /** My conferences. */
    data class ConfRow(
        val id: String, val title: String, val members: Int,
        val visibility: String = "OPEN", val createdBy: String = "",
    )

    fun conferences(): List<ConfRow> {
        val arr = call(authed(Request.Builder().url(url("/v1/conferences"))).get().build())
            .optJSONArray("conferences") ?: JSONArray()
        return buildList {
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                // conferenceId is required. memberCount defaults to 0, and visibility to "OPEN"
                // when absent.
                add(ConfRow(c.getString("conferenceId"), c.optString("title"),
                    c.optInt("memberCount"), c.optString("visibility", "OPEN"),
                    c.optString("createdBy")))
            }
        }
    }

    /** Create a conference. Returns new room. */
    fun createConference(title: String, members: List<String>, visibility: String = "OPEN"): ConfRow {
        val arr = JSONArray().also { a -> members.forEach { a.put(it) } }
        // Visibility defaults to "OPEN" when the caller passes none.
        val body = JSONObject().put("title", title).put("memberIds", arr)
            .put("visibility", visibility).toString().toRequestBody(jsonType)
        val c = call(authed(Request.Builder().url(url("/v1/conferences"))).post(body).build())
        // If the reply omits visibility, the requested value is echoed back.
        return ConfRow(c.getString("conferenceId"), c.optString("title"),
            c.optInt("memberCount"), c.optString("visibility", visibility),
            c.optString("createdBy"))
    }

    /** Join exchange: server url, token and room for the call screen. */
    data class CallJoin(
        val url: String, val token: String, val room: String,
        val callId: String, val title: String, val canCamera: Boolean,
    )

    /** POST /v1/calls/dial {userId} → join exchange. */
    fun dial(userId: String): CallJoin {
        val c = call(authed(Request.Builder().url(url("/v1/calls/dial")))
            .post(JSONObject().put("userId", userId).toString().toRequestBody(jsonType)).build())
        /**
         * url and token are required and throw when missing. The title falls back to peerName, and
         * canCamera defaults to true. dialSip, acceptCall and joinConference map their replies
         * identically.
         */
        return CallJoin(c.getString("url"), c.getString("token"), c.optString("room"),
            c.optString("callId"), c.optString("title").ifBlank { c.optString("peerName") },
            c.optBoolean("canCamera", true))
    }

    /** POST /v1/calls/sip {number} → join exchange. */
    fun dialSip(number: String): CallJoin {
        // Same join mapping as dial, for a phone number instead of a user id.
        val c = call(authed(Request.Builder().url(url("/v1/calls/sip")))
            .post(JSONObject().put("number", number).toString().toRequestBody(jsonType)).build())
        return CallJoin(c.getString("url"), c.getString("token"), c.optString("room"),
            c.optString("callId"), c.optString("title").ifBlank { c.optString("peerName") },
            c.optBoolean("canCamera", true))
    }

    /** POST /v1/calls/accept {callId} → join exchange. */
    fun acceptCall(callId: String): CallJoin {
        // Same join mapping as dial. The callId is echoed back from the reply when present.
        val c = call(authed(Request.Builder().url(url("/v1/calls/accept")))
            .post(JSONObject().put("callId", callId).toString().toRequestBody(jsonType)).build())
        return CallJoin(c.getString("url"), c.getString("token"), c.optString("room"),
            c.optString("callId"), c.optString("title").ifBlank { c.optString("peerName") },
            c.optBoolean("canCamera", true))
    }

    /** POST /v1/calls/hangup {callId} — best-effort. */
    fun hangup(callId: String) {
        // Every failure is swallowed, including network and HTTP errors, so callers cannot tell
        // whether the server recorded the hangup.
        runCatching {
            call(authed(Request.Builder().url(url("/v1/calls/hangup")))
                .post(JSONObject().put("callId", callId).toString().toRequestBody(jsonType)).build())
        }
    }

    /** Pending incoming call or null.
     *  Calls GET /v1/calls/incoming → {incoming:{callId,fromUserId,fromName,...}} */
    fun incomingCall(): IncomingCall? {
        // Only the "no pending call" cases return null. Network and HTTP failures still throw from
        // call.
        val c = call(authed(Request.Builder().url(url("/v1/calls/incoming"))).get().build())
        val inc = c.optJSONObject("incoming") ?: return null
        val callId = inc.optString("callId")
        // An "incoming" object with a blank callId is treated as no call.
        if (callId.isBlank()) return null
        return IncomingCall(callId, inc.optString("fromUserId"), inc.optString("fromName"))
    }

    /** Conference members. */
    fun conferenceMembers(id: String): List<UserRow> {
        val arr = call(authed(Request.Builder().url(url("/v1/conferences/$id/members"))).get().build())
            .optJSONArray("members") ?: JSONArray()
        return buildList {
            for (i in 0 until arr.length()) {
                val u = arr.getJSONObject(i)
                // Unlike users(), userId uses optString, so an entry without it gets id "". Phones
                // and avatar take their defaults.
                add(UserRow(u.optString("userId"), u.optString("displayName"), u.optString("title")))
            }
        }
    }

    /** Invite users to a conference. */
    fun inviteConference(id: String, userIds: List<String>) {
        val arr = JSONArray().also { a -> userIds.forEach { a.put(it) } }
        // Invites reuse the members endpoint with a POST carrying the id array.
        call(authed(Request.Builder().url(url("/v1/conferences/$id/members")))
            .post(JSONObject().put("userIds", arr).toString().toRequestBody(jsonType)).build())
    }

    /** Join a conference room → join exchange. */
    fun joinConference(id: String): CallJoin {
        // The request body is an empty JSON object; the room is identified by the path.
        val c = call(authed(Request.Builder().url(url("/v1/conferences/$id/join")))
            .post("{}".toRequestBody(jsonType)).build())
        return CallJoin(c.getString("url"), c.getString("token"), c.optString("room"),
            c.optString("callId"), c.optString("title").ifBlank { c.optString("peerName") },
            c.optBoolean("canCamera", true))
    }

    /** Reachability probe via /v1/app/version. */
    fun ping(): Boolean {
        // No Authorization header is sent. Any 2xx reply counts as reachable, and every exception,
        // including IOException, returns false.
        val req = Request.Builder().url(url("/v1/app/version")).get().build()
        return try { http.newCall(req).execute().use { it.isSuccessful } } catch (e: Exception) {
            false
        }
    }

    data class AppVer(val code: Int, val name: String, val available: Boolean)

    /** Latest available app build from the server updater. */
    fun appVersion(): AppVer {
        /**
         * Sent without authed. Missing fields give code 0, name "" and available false.
         */
        val c = call(Request.Builder().url(url("/v1/app/version")).get().build())
        return AppVer(c.optInt("versionCode"), c.optString("versionName"), c.optBoolean("available"))
    }

    /** Stream the APK to [dest]; onProgress(0..1) best-effort via content length. */
    fun downloadApk(dest: File, onProgress: (Float) -> Unit = {}) {
        // Sent without authed. The APK is streamed to dest in chunks instead of being buffered
        // whole.
        val req = Request.Builder().url(url("/v1/app/apk")).get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "apk ${resp.code}")
            val body = resp.body ?: throw ApiException(resp.code, "apk empty")
            // contentLength is -1 when the server sends no length. In that case no intermediate
            // progress is reported, only the final 1f.
            val total = body.contentLength()
            var read = 0L
            val inp = body.byteStream()
            dest.outputStream().use { out ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = inp.read(buf); if (n < 0) break
                    out.write(buf, 0, n); read += n
                    // The value is clamped to 0..1 in case more bytes arrive than announced. The
                    // callback runs on the calling thread.
                    if (total > 0) onProgress((read.toFloat() / total).coerceIn(0f, 1f))
                }
            }
            // Always reported after a successful copy, even when no length was known.
            onProgress(1f)
        }
    }

    /** POST /v1/auth/logout best-effort, then clear local session. */
    fun logout() {
        // The server call is best effort and its errors are ignored.
        runCatching {
            call(authed(Request.Builder().url(url("/v1/auth/logout"))).post("{}".toRequestBody(jsonType)).build())
        }
        // Runs regardless of the server outcome, so local sign-out always happens.
        session.clear()
    }
}

/** Разбор файло-сообщения: text хранится как JSON {"fileId","name","mime","size","caption"}. */
fun MsgRow.attachment(): FileInfo? {
    // Plain text is rejected before parsing, so ordinary messages never reach the JSON exception
    // path.
    if (!text.trimStart().startsWith("{")) return null
    // Text that starts with "{" but is not valid JSON also yields null.
    val o = runCatching { JSONObject(text) }.getOrNull() ?: return null
    // JSON without a fileId is treated as ordinary text, not a file.
    val id = o.optString("fileId"); if (id.isBlank()) return null
    // A blank name gets a fixed placeholder. A missing size becomes 0.
    return FileInfo(id, o.optString("name").ifBlank { "файл" }, o.optString("mime"), o.optLong("size"))
}

/** Отображаемый текст: у файла — имя (+подпись). */
fun MsgRow.displayText(): String {
    // Non-file messages display their raw text unchanged.
    val a = attachment() ?: return text
    // The caption is read from the raw JSON again because attachment() returns only id, name, mime
    // and size. A failed parse yields "".
    val cap = runCatching { org.json.JSONObject(text).optString("caption") }.getOrDefault("")
    // The mime prefix selects the marker: mime "image/png", name "a.png" and caption "hi" give "🖼
    // a.png\nhi"; any other mime uses the paperclip marker.
    val label = if (a.mime.startsWith("image/")) "🖼 ${a.name}" else "📎 ${a.name}"
    return if (cap.isNotBlank()) "$label\n$cap" else label
}
