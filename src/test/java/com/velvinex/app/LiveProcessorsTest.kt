/*
 * Each test launches MainActivity, gets a local camera track from the WebRTC plugin's shared
 * singleton and sets every effect to neutral over the channel. It then attaches the processors to
 * that track and sets capture post-processing to 48 kHz mono. Audio is checked by running the
 * capture processor over direct buffers filled with one value. Video is checked by passing a 4×4
 * I420 frame through the track's onFrameCaptured.
 */
package com.velvinex.app

import android.content.Intent
import android.media.MediaFormat
import android.os.Looper

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.video.LocalVideoTrack

import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

/** Live effects set over MainActivity's channel, applied in the WebRTC capture path. */
@RunWith(RobolectricTestRunner::class)
class LiveProcessorsTest {
    private lateinit var activity: MainActivity
    private lateinit var track: LocalVideoTrack
    /**
     * A getter, so every use reads the processor from the current singleton.
     */
    private val capture get() = FlutterWebRTCPlugin.sharedSingleton!!.audioProcessingController.capturePostProcessing

    @Before
    fun attach() {
        val app = RuntimeEnvironment.getApplication()
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        track = FlutterWebRTCPlugin.sharedSingleton!!.getUserMedia("camera-1")
        // Every knob is set, because the NativeLiveProcessors values outlive a single test and a
        // later test would otherwise start from an earlier test's settings.
        effects("voicePreset" to "normal", "filter" to "natural", "brightness" to 0, "smooth" to 0, "glow" to 0,
            "rosy" to 0, "musicGain" to 1.0, "musicPlaying" to false)
        assertEquals(true, activity.dart("attachLiveProcessors", mapOf("videoTrackId" to "camera-1")).value)
        capture.initialize(48000, 1)
    }

    private fun effects(vararg knobs: Pair<String, Any>) = activity.dart("setLiveEffects", mapOf(*knobs))

    /**
     * A direct buffer in native byte order; the absolute puts leave the position at 0 for process.
     */
    private fun floats(count: Int, value: Float) =
        ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).apply { repeat(count) { putFloat(it * 4, value) } }

    private fun ByteBuffer.float(index: Int) = getFloat(index * 4)

    /**
     * The Y plane is 16 bytes of 100, and the 2×2 U and V planes hold 160, which is 32 above the
     * 128 center.
     */
    private fun frame(): VideoFrame {
        val buffer = JavaI420Buffer.allocate(4, 4)
        repeat(16) { buffer.dataY.put(it, 100) }
        repeat(4) { buffer.dataU.put(it, 160.toByte()); buffer.dataV.put(it, 160.toByte()) }
        return VideoFrame(buffer, 0, 0L)
    }

    /**
     * Reads one luma byte and the first U and V bytes, masked to unsigned 0–255.
     */
    private fun VideoFrame.yuv(): List<Int> = (buffer as JavaI420Buffer).let { b ->
        listOf(b.dataY.get(5), b.dataU.get(0), b.dataV.get(0)).map { it.toInt() and 0xFF }
    }

    @Test
    fun voicePresetShapesCapturedAudioInEveryLayout() {
        effects("voicePreset" to "deep")
        // Float, one band: the low-pass settles on the input, boosted by 1.6.
        val fullBand = floats(480, 0.5f).also { capture.process(1, 480, it) }
        assertEquals(0.8f, fullBand.float(479), 1e-4f)
        // Float, three bands of 160 frames: scaled by 1.5, 0.7 and 0.4.
        val bands = floats(480, 0.5f).also { capture.process(3, 160, it) }
        // Rounded to two decimals: 0.5 times 1.5, 0.7 and 0.4 gives 0.75, 0.35 and 0.2 at the
        // start of each band.
        assertEquals(listOf(0.75f, 0.35f, 0.2f), listOf(0, 160, 320).map { Math.round(bands.float(it) * 100) / 100f })
        // Interleaved int16.
        val int16 = ByteBuffer.allocateDirect(960).order(ByteOrder.nativeOrder())
        // 16384 is half of int16 full scale; times 1.6 it is about 26214, and the assertion allows
        // a step of 1.
        repeat(480) { int16.putShort(it * 2, 16384) }
        capture.process(1, 480, int16)
        // Byte offset 958 is the last of the 480 samples.
        assertEquals(26213.0, int16.getShort(958).toDouble(), 1.0)

        effects("voicePreset" to "normal")
        val untouched = floats(480, 0.5f).also { capture.process(1, 480, it) }
        // With normal, the samples come back exactly as 0.5.
        assertEquals(0.5f, untouched.float(479))
    }

    @Test
    fun filterAndBrightnessChangeCapturedFrames() {
        effects("filter" to "warm", "brightness" to 0.5)
        // Luma (100 - 128) + 128 + 14; U 32 · 1.12 + 128; V 32 · 1.08 + 128.
        assertEquals(listOf(114, 163, 162), track.onFrameCaptured(frame()).yuv())

        effects("filter" to "natural", "brightness" to 0)
        val frame = frame()
        // With neutral settings the same frame object comes back, not a processed copy.
        assertSame(frame, track.onFrameCaptured(frame))
    }

    @Test
    fun loadedMusicIsMixedIntoOutgoingAudio() {
        val path = "/music/track.raw"
        // 4800 mono samples is 0.1 s at 48 kHz, and each sample is 16384.
        val pcm = ByteBuffer.allocate(9600).order(ByteOrder.nativeOrder()).apply { repeat(4800) { putShort(it * 2, 16384) } }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw", 48000, 1), pcm.array())
        // The shadow extractor serves these bytes for the path, and the decoder copies input to
        // output unchanged.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })

        val loaded = activity.dart("loadMusic", mapOf("path" to path))
        // The reply is posted to the main looper, so the loop idles it until the value leaves
        // "unanswered" or 10 s pass.
        val deadline = System.nanoTime() + 10_000_000_000
        while (loaded.value == "unanswered" && System.nanoTime() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(true, loaded.value)

        effects("musicPlaying" to true)
        val mixed = floats(480, 0f).also { capture.process(1, 480, it) }
        // Silence plus music at gain 1.0 gives 16384 / 32768 = 0.5 in the middle of the buffer.
        assertEquals(0.5f, mixed.float(240), 1e-4f)
    }

    @Test
    fun detachLeavesAudioAndFramesUntouched() {
        effects("voicePreset" to "deep", "filter" to "warm")
        activity.dart("detachLiveProcessors")
        val audio = floats(480, 0.5f).also { capture.process(1, 480, it) }
        // Once detached, the deep preset and warm filter set before have no effect on audio or
        // frames.
        assertEquals(0.5f, audio.float(479))
        val frame = frame()
        assertSame(frame, track.onFrameCaptured(frame))
    }
}
