// Part of the plain LiveKit stand-in for tests (see io/livekit/android/LiveKit.kt).
package io.livekit.android.room.track

import livekit.org.webrtc.VideoSink
import java.util.concurrent.CopyOnWriteArrayList

/** A track with no media behind it. */
abstract class Track(val name: String) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }

    var sid: String = "TR_$name"
}

abstract class AudioTrack(name: String) : Track(name)

class RemoteAudioTrack(name: String) : AudioTrack(name) {
    @Volatile private var vol: Double? = null
    /** The last value given to [setVolume], or null if it was never called. */
    val volume: Double? get() = vol
    fun setVolume(volume: Double) { vol = volume }
}

abstract class VideoTrack(name: String) : Track(name) {
    /** Renderers currently attached. */
    val sinks: MutableList<VideoSink> = CopyOnWriteArrayList()
    open fun addRenderer(renderer: VideoSink) { if (renderer !in sinks) sinks.add(renderer) }
    open fun removeRenderer(renderer: VideoSink) { sinks.remove(renderer) }
}

class RemoteVideoTrack(name: String) : VideoTrack(name)

open class LocalVideoTrack(name: String) : VideoTrack(name)

open class TrackPublication(track: Track?, val source: Track.Source) {
    @Volatile private var current: Track? = track
    open val track: Track? get() = current
    val sid: String get() = current?.sid ?: "TR_${source.name}"
    @Volatile open var muted: Boolean = false
}

class LocalTrackPublication(track: Track?, source: Track.Source) : TrackPublication(track, source)

class RemoteTrackPublication(track: Track?, source: Track.Source) : TrackPublication(track, source)

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val highPassFilter: Boolean = true,
    val typingNoiseDetection: Boolean = true,
)

enum class DataPublishReliability { RELIABLE, LOSSY }
