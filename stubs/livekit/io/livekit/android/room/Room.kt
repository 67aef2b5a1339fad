// Part of the plain LiveKit stand-in for tests (see io/livekit/android/LiveKit.kt).
package io.livekit.android.room

import io.livekit.android.ConnectOptions
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant.Identity
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class Room {
    enum class State { CONNECTED, DISCONNECTED }

    // As with the real bus, an event reaches only collectors present when it is posted; the
    // buffer keeps events posted from any thread until slow collectors take them.
    private val bus = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = bus.asSharedFlow()
    }
    /** How many collectors events.events has now (a test can wait for the app to be listening). */
    val eventCollectors: Int get() = bus.subscriptionCount.value

    @Volatile var state = State.DISCONNECTED; private set
    /** Arguments of the latest connect call. */
    @Volatile var lastUrl: String? = null; private set
    @Volatile var lastToken: String? = null; private set
    @Volatile var audioTrackCaptureDefaults = LocalAudioTrackOptions()
    val localParticipant = LocalParticipant()

    @Volatile private var remotes = mapOf<Identity, RemoteParticipant>()
    val remoteParticipants: Map<Identity, RemoteParticipant> get() = remotes

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) { viewRenderer.initialized = true }

    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        lastUrl = url; lastToken = token; state = State.CONNECTED
    }

    /** Leaves: remotes are dropped and one Disconnected(CLIENT_INITIATED) is posted if connected. */
    fun disconnect() = drop(DisconnectReason.CLIENT_INITIATED)

    // ---- hooks for tests: each updates the room first, then posts the matching event ----

    fun emit(event: RoomEvent): Boolean = bus.tryEmit(event)

    fun addRemote(identity: String, sid: String = "PA_$identity"): RemoteParticipant {
        val p = RemoteParticipant(identity, sid)
        synchronized(this) { remotes = remotes + (Identity(identity) to p) }
        emit(RoomEvent.ParticipantConnected(this, p))
        return p
    }

    fun removeRemote(identity: String): RemoteParticipant? {
        val p = synchronized(this) { remotes[Identity(identity)]?.also { remotes = remotes - Identity(identity) } } ?: return null
        emit(RoomEvent.ParticipantDisconnected(this, p))
        return p
    }

    /** DataReceived from the remote with that identity; an identity not in the room gets a detached
     *  RemoteParticipant, and null gives a null participant (data sent by the server). */
    fun receiveData(fromIdentity: String?, data: ByteArray, topic: String? = null): Boolean =
        emit(RoomEvent.DataReceived(this, data, fromIdentity?.let { remotes[Identity(it)] ?: RemoteParticipant(it) }, topic))

    /** Publishes [track] as [source] of remote [identity] (added first if absent), posts TrackSubscribed. */
    fun subscribe(identity: String, track: Track, source: Track.Source): RemoteTrackPublication {
        val p = remotes[Identity(identity)] ?: addRemote(identity)
        val pub = RemoteTrackPublication(track, source)
        p.addTrackPublication(pub)
        emit(RoomEvent.TrackSubscribed(this, track, pub, p))
        return pub
    }

    fun unsubscribe(identity: String, source: Track.Source): Boolean {
        val p = remotes[Identity(identity)] ?: return false
        val pub = p.getTrackPublication(source) ?: return false
        p.removeTrackPublication(pub)
        return emit(RoomEvent.TrackUnsubscribed(this, pub.track ?: return false, pub, p))
    }

    /** Sets the remote publication's muted flag and posts TrackMuted or TrackUnmuted. */
    fun setRemoteMuted(identity: String, source: Track.Source, muted: Boolean): Boolean {
        val p = remotes[Identity(identity)] ?: return false
        val pub = p.getTrackPublication(source) ?: return false
        pub.muted = muted
        return emit(if (muted) RoomEvent.TrackMuted(this, pub, p) else RoomEvent.TrackUnmuted(this, pub, p))
    }

    /** The connection ends from the other side, e.g. SERVER_SHUTDOWN or ROOM_DELETED. */
    fun drop(reason: DisconnectReason) {
        synchronized(this) {
            if (state == State.DISCONNECTED) return
            state = State.DISCONNECTED; remotes = emptyMap()
        }
        emit(RoomEvent.Disconnected(this, null, reason))
    }
}
