// Part of the plain LiveKit stand-in for tests (see io/livekit/android/LiveKit.kt).
package io.livekit.android.room.participant

import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.concurrent.CopyOnWriteArrayList

open class Participant(sid: Sid, identity: Identity?) {
    @JvmInline value class Sid(val value: String)
    @JvmInline value class Identity(val value: String)

    var sid: Sid = sid
    var identity: Identity? = identity

    private val pubs = LinkedHashMap<String, TrackPublication>()
    /** A snapshot keyed by publication sid. */
    val trackPublications: Map<String, TrackPublication> get() = synchronized(pubs) { LinkedHashMap(pubs) }

    fun addTrackPublication(publication: TrackPublication) { synchronized(pubs) { pubs[publication.sid] = publication } }
    fun removeTrackPublication(publication: TrackPublication) { synchronized(pubs) { pubs.remove(publication.sid) } }
    open fun getTrackPublication(source: Track.Source): TrackPublication? =
        trackPublications.values.firstOrNull { it.source == source }
}

class LocalParticipant(sid: String = "PA_local", identity: String = "local") : Participant(Sid(sid), Identity(identity)) {
    /** Last state asked for with setMicrophoneEnabled / setCameraEnabled. */
    @Volatile var microphoneOn = false
    @Volatile var cameraOn = false
    /** Every payload given to publishData, in order. */
    val publishedData: MutableList<ByteArray> = CopyOnWriteArrayList()

    /**
     * Only the requested state is recorded here; the library's call would create, capture and
     * publish a local microphone track, and this stub publishes nothing and adds no microphone
     * publication.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean) { microphoneOn = enabled }

    /** Also keeps a camera publication (with a track that has no media), muted while off. */
    suspend fun setCameraEnabled(enabled: Boolean) {
        cameraOn = enabled
        var pub = getTrackPublication(Track.Source.CAMERA)
        if (pub == null && enabled) pub = LocalTrackPublication(LocalVideoTrack("camera"), Track.Source.CAMERA).also { addTrackPublication(it) }
        pub?.muted = !enabled
    }

    override fun getTrackPublication(source: Track.Source): LocalTrackPublication? =
        super.getTrackPublication(source) as? LocalTrackPublication

    /**
     * The reliability, topic and destinationIdentities arguments are ignored and nothing is sent:
     * each payload is only appended to publishedData, whereas the library delivers the data to the
     * other participants in the room.
     */
    suspend fun publishData(
        data: ByteArray,
        reliability: DataPublishReliability = DataPublishReliability.RELIABLE,
        topic: String? = null,
        destinationIdentities: List<Identity>? = null,
    ) { publishedData.add(data) }
}

class RemoteParticipant(identity: String, sid: String = "PA_$identity") : Participant(Sid(sid), Identity(identity))
