// Part of the plain LiveKit stand-in for tests (see io/livekit/android/LiveKit.kt).
package io.livekit.android.audio

interface AudioHandler

class AudioProcessorOptions
