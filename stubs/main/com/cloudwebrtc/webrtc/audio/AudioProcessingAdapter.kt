/*
 * Stand-in for flutter_webrtc's audio processing adapter and controller. The adapter is the
 * org.webrtc.ExternalAudioProcessingFactory.AudioProcessing that the capture path calls: it hands
 * each call (initialize, reset, process of a captured buffer) through every processor added to it,
 * in the order they were added.
 */
package com.cloudwebrtc.webrtc.audio

import java.nio.ByteBuffer

import org.webrtc.ExternalAudioProcessingFactory

class AudioProcessingController {
    val capturePostProcessing = AudioProcessingAdapter()
}

class AudioProcessingAdapter : ExternalAudioProcessingFactory.AudioProcessing {
    interface ExternalAudioFrameProcessing {
        fun initialize(sampleRateHz: Int, numChannels: Int)
        fun reset(newRate: Int)
        fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer)
    }

    private val processors = java.util.concurrent.CopyOnWriteArrayList<ExternalAudioFrameProcessing>()

    fun addProcessor(processor: ExternalAudioFrameProcessing) {
        processors += processor
    }

    override fun initialize(sampleRateHz: Int, numChannels: Int) =
        processors.forEach { it.initialize(sampleRateHz, numChannels) }

    override fun reset(newRate: Int) = processors.forEach { it.reset(newRate) }

    override fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer) =
        processors.forEach { it.process(numBands, numFrames, buffer) }
}
