// Plain JVM stand-in for the LiveKit Android SDK (io.livekit:livekit-android 2.8.1), compiled only
// into the Robolectric test class path in place of the real SDK, whose media engine is native.
// It has the same class names and JVM signatures as the members the app uses. It sends and
// receives nothing: it records what the app asks for, and a test feeds participants and events
// through the Room hooks (addRemote, removeRemote, receiveData, subscribe, ... , emit).
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.VideoDecoderFactory
import livekit.org.webrtc.VideoEncoderFactory
import livekit.org.webrtc.audio.AudioDeviceModule
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import okhttp3.OkHttpClient

object LiveKit {
    /** The Room made by the latest [create] call, so a test can reach the room an activity made. */
    @Volatile var lastRoom: Room? = null

    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room = Room().also { lastRoom = it }
}

class RoomOptions

class ConnectOptions

/** Kept as given; nothing here is built or invoked (the audio module customizer is never run). */
class LiveKitOverrides(
    val okHttpClient: OkHttpClient? = null,
    val videoEncoderFactory: VideoEncoderFactory? = null,
    val videoDecoderFactory: VideoDecoderFactory? = null,
    val audioOptions: AudioOptions? = null,
    val eglBase: EglBase? = null,
    val peerConnectionFactoryOptions: PeerConnectionFactory.Options? = null,
)

class AudioOptions(
    val audioOutputType: AudioType? = null,
    val audioHandler: AudioHandler? = null,
    val audioDeviceModule: AudioDeviceModule? = null,
    val javaAudioDeviceModuleCustomizer: ((JavaAudioDeviceModule.Builder) -> Unit)? = null,
    val disableCommunicationModeWorkaround: Boolean = false,
    val audioProcessorOptions: AudioProcessorOptions? = null,
)

sealed class AudioType {
    class CallAudioType : AudioType()
    class MediaAudioType : AudioType()
}
