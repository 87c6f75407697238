/*
 * Stand-in for flutter_webrtc's local video track: each captured org.webrtc.VideoFrame goes
 * through the processors added to it, in order, and the last one's frame is what is sent.
 */
package com.cloudwebrtc.webrtc.video

import com.cloudwebrtc.webrtc.LocalTrack

import org.webrtc.VideoFrame

class LocalVideoTrack(id: String) : LocalTrack(id) {
    interface ExternalVideoFrameProcessing {
        fun onFrame(frame: VideoFrame): VideoFrame
    }

    private val processors = java.util.concurrent.CopyOnWriteArrayList<ExternalVideoFrameProcessing>()

    fun addProcessor(processor: ExternalVideoFrameProcessing) {
        processors += processor
    }

    fun removeProcessor(processor: ExternalVideoFrameProcessing) {
        processors -= processor
    }

    /** Hands a captured frame through the processors and returns the frame to send. */
    fun onFrameCaptured(frame: VideoFrame): VideoFrame =
        processors.fold(frame) { current, processor -> processor.onFrame(current) }
}
