// Part of the plain LiveKit stand-in for tests (see io/livekit/android/LiveKit.kt).
package io.livekit.android.renderer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

/** A plain view that draws nothing; it only notes what was done to it. */
open class TextureViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), VideoSink {
    /** Set by Room.initVideoRenderer. */
    @Volatile var initialized = false
    @Volatile var released = false; private set
    @Volatile var clearImageCount = 0; private set

    fun release() { released = true }
    fun clearImage() { clearImageCount++ }
    override fun onFrame(frame: VideoFrame) {}
}
