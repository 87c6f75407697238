/*
 * Applies voice effects, background music and picture adjustments to outgoing call media from
 * inside the WebRTC capture pipeline. attach registers audioProcessor with the plugin's capture
 * post-processing and videoProcessor on one local video track, then sets enabled; detach clears
 * the flags and unhooks the video track. On audio, process gates each buffer, processAudio infers
 * the sample layout from buffer capacity, voiceDsp shapes each sample and nextMusicSample
 * resamples the PCM that loadMusic decodes on a background thread. On video, onFrame skips idle
 * settings and processVideo writes an adjusted copy of the I420 frame. The volatile knobs are
 * written by callers and read on the capture threads, and music is only heard once it has been
 * decoded and musicPlaying is set.
 */
package com.velvinex.app

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
import com.cloudwebrtc.webrtc.video.LocalVideoTrack

import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

/**
 * Native live A/V processing for the call publisher — runs inside the WebRTC
 * engine on the capture thread.
 *
 * flutter_webrtc exposes external processors:
 *  - [AudioProcessingAdapter.ExternalAudioFrameProcessing].process(bands, frames, ByteBuffer)
 *    — float or int16 samples; we shape the voice (deep / cute / robot / echo)
 *    and mix in the decoded music track.
 *  - [LocalVideoTrack.ExternalVideoFrameProcessing].onFrame(VideoFrame): VideoFrame
 *    — I420 pixel buffer; we apply filter (colour tint), smooth (neighbour blur),
 *    brightness, glow and rosy.
 *
 * Soft-fails: errors are caught and logged.
 */
object NativeLiveProcessors {
    private const val TAG = "NativeLiveProcessors"
    // ---- live knobs (volatile: read on the capture thread) ----
    @Volatile var enabled = false
    /**
     * Any value outside the listed presets passes voiceDsp unchanged, and in the multi-band layout
     * only deep and cute change the band gains.
     */
    @Volatile var voicePreset = "normal" // normal | deep | robot | echo | cute
    @Volatile var filter = "natural"     // natural | warm | cool | pink | dream | vintage
    /**
     * These four scale the formulas in processVideo with no clamping here, and onFrame treats
     * values at or below 0.01 as off.
     */
    @Volatile var smooth = 0.0
    @Volatile var brightness = 0.0
    @Volatile var glow = 0.0
    @Volatile var rosy = 0.0

    // ---- background music mixed into the outgoing audio ----
    @Volatile private var musicPcm: ShortArray? = null // mono, at musicRate
    /**
     * Replaced by the decoded track's rate, so the read step per capture sample is musicRate /
     * captureRate, e.g. 44100 / 48000 = 0.91875.
     */
    @Volatile private var musicRate = 48000
    /**
     * Cleared by nextMusicSample at the end of the track and by detach, and only decodeMusic
     * resets musicPos to 0.
     */
    @Volatile var musicPlaying = false
    /**
     * Fractional read position into musicPcm, measured in music samples.
     */
    @Volatile private var musicPos = 0.0
    @Volatile var musicGain = 0.7f

    // ---- runtime state / diagnostics ----
    @Volatile var diag = "not attached"
    /**
     * Set by initialize and reset, and drives both the music step and the robot oscillator step.
     */
    @Volatile private var captureRate = 48000
    @Volatile private var captureChannels = 1

    /**
     * Filter state carries across calls so the effect is continuous between buffers, and it is
     * shared by all channels, which feed it in processing order.
     */
    private var hpPrevIn = 0f; private var hpPrevOut = 0f      // cute (high-pass)
    private var lpState = 0f                                   // deep (low-pass)
    private var echoPos = 0
    /**
     * The delay equals the array length in processed samples, so stereo input, where voiceDsp runs
     * once per channel sample, halves the delay time.
     */
    private val echoBuf = FloatArray(14400)                    // ~300ms @48k
    private var ringPhase = 0.0

    /**
     * Guards against adding the same audio processor to the plugin twice.
     */
    private var audioRegistered = false
    /**
     * Remembered so the processor can be removed when another track is attached or on detach.
     */
    private var videoTrack: LocalVideoTrack? = null

    // ---------------- audio ----------------
    private val audioProcessor = object : AudioProcessingAdapter.ExternalAudioFrameProcessing {
        override fun initialize(sampleRateHz: Int, numChannels: Int) {
            // A channel count of zero is raised to 1 so later index arithmetic always covers at
            // least one channel.
            captureRate = sampleRateHz; captureChannels = max(1, numChannels)
            diag = "audio init rate=$sampleRateHz ch=$numChannels"; Log.i(TAG, diag)
        }
        // Only the rate changes here, and the channel count from initialize is kept.
        override fun reset(newRate: Int) { captureRate = newRate }
        override fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
            // Returns before touching the buffer when nothing would change it: disabled, or the
            // normal voice with no playing, loaded music.
            if (!enabled || (voicePreset == "normal" && (!musicPlaying || musicPcm == null))) return
            try { processAudio(numBands, numFrames, buffer) }
            catch (e: Exception) { Log.w(TAG, "audio process failed: ${e.message}") }
        }
    }

    /**
     * Linear interpolation between neighbouring samples, e.g. musicPos 10.25 gives 0.75·arr[10] +
     * 0.25·arr[11]. Playback stops one sample early because arr[i + 1] must exist.
     */
    private fun nextMusicSample(): Float {
        val arr = musicPcm ?: return 0f
        if (arr.isEmpty()) return 0f
        val i = musicPos.toInt()
        if (i >= arr.size - 1) { musicPlaying = false; return 0f }
        val f = (musicPos - i).toFloat()
        val s = arr[i] * (1f - f) + arr[i + 1] * f
        musicPos += musicRate.toDouble() / captureRate
        return (s / 32768f) * musicGain
    }

    /**
     * deep is a one-pole low-pass (coefficient 0.18) boosted by 1.6; cute mixes 0.7 dry with 0.9
     * of a first-order high-pass; robot multiplies by a 60 Hz ring that swings between -0.3 and
     * 1.0; echo adds 0.45 of the delayed output.
     */
    private fun voiceDsp(x: Float): Float = when (voicePreset) {
        "deep" -> { lpState += 0.18f * (x - lpState); (lpState * 1.6f).coerceIn(-1f, 1f) }
        "cute" -> { val y = 0.92f * (hpPrevOut + x - hpPrevIn); hpPrevIn = x; hpPrevOut = y;
                    (0.7f * x + 0.9f * y).coerceIn(-1f, 1f) }
        "robot" -> { ringPhase += 2.0 * Math.PI * 60.0 / captureRate
                     (x * (0.35f + 0.65f * sin(ringPhase).toFloat())).coerceIn(-1f, 1f) }
        "echo" -> { val d = echoBuf[echoPos]; val y = (x + 0.45f * d).coerceIn(-1f, 1f)
                    // Storing the output rather than the input makes repeats feed back, each one
                    // 0.45 of the previous.
                    echoBuf[echoPos] = y; echoPos = (echoPos + 1) % echoBuf.size; y }
        else -> x
    }

    /**
     * Picks the layout from the buffer size. The float tests must come first, because a float
     * buffer also passes the int16 size test. For 480 mono frames, floats need 1920 bytes and
     * int16 needs 960.
     */
    private fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        val ch = captureChannels
        val cap = buffer.capacity()
        // The float and short views read in this order.
        buffer.order(ByteOrder.nativeOrder())
        // Sample count for one band across all channels.
        val total = numFrames * ch
        // Three buffer layouts:
        when {
            // 1) float, single band: channel c holds numFrames samples at [c * numFrames + frame].
            cap >= total * 4 && numBands <= 1 -> {
                // Logs only when diag does not already name this layout, so it repeats after any
                // other message overwrites diag.
                if (!diag.contains("float-fullband")) {
                    diag = "float-fullband bands=$numBands frames=$numFrames cap=$cap ch=$ch rate=$captureRate"
                    Log.i(TAG, diag)
                }
                val b = buffer.asFloatBuffer()
                for (f in 0 until numFrames) {
                    // One music sample per frame, added equally to every channel.
                    val m = if (musicPlaying) nextMusicSample() else 0f
                    for (c in 0 until ch) {
                        val idx = c * numFrames + f
                        b.put(idx, (voiceDsp(b.get(idx)) + m).coerceIn(-1f, 1f))
                    }
                }
            }
            // 2) float split into bands: each band holds one block of numFrames samples per channel.
            cap >= numBands * numFrames * ch * 4 && numBands > 1 -> {
                if (!diag.contains("float-bands")) {
                    diag = "float-bands bands=$numBands frames=$numFrames cap=$cap ch=$ch rate=$captureRate"
                    Log.i(TAG, diag)
                }
                val b = buffer.asFloatBuffer()
                // Band 0 is scaled by the first factor, and bands past the third reuse the last
                // one via min. voiceDsp is not applied in this layout.
                val factors = when (voicePreset) {
                    "deep" -> floatArrayOf(1.5f, 0.7f, 0.4f)
                    "cute" -> floatArrayOf(0.8f, 1.2f, 1.5f)
                    else -> floatArrayOf(1f, 1f, 1f)
                }
                for (band in 0 until numBands) {
                    val f = factors[min(band, factors.size - 1)]
                    // Each band occupies ch * numFrames consecutive floats.
                    val base = band * ch * numFrames
                    for (c in 0 until ch) {
                        val start = base + c * numFrames
                        for (i in 0 until numFrames) {
                            val idx = start + i; var s = b.get(idx) * f
                            // Music goes only into band 0 of channel 0.
                            if (band == 0 && c == 0 && musicPlaying) s += nextMusicSample()
                            b.put(idx, s.coerceIn(-1f, 1f))
                        }
                    }
                }
            }
            // 3) interleaved 16-bit PCM: cap >= total*2.
            cap >= total * 2 && numBands <= 1 -> {
                if (!diag.contains("int16")) {
                    diag = "int16 bands=$numBands frames=$numFrames cap=$cap ch=$ch rate=$captureRate"
                    Log.i(TAG, diag)
                }
                val s16 = buffer.asShortBuffer()
                for (f in 0 until numFrames) {
                    val m = if (musicPlaying) nextMusicSample() else 0f
                    for (c in 0 until ch) {
                        // Samples alternate by channel within each frame.
                        val idx = f * ch + c
                        val x = s16.get(idx) / 32768f
                        // Scales back by 32767 and truncates toward zero after clamping, so the
                        // result always fits in a Short.
                        s16.put(idx, ((voiceDsp(x) + m).coerceIn(-1f, 1f) * 32767f).toInt().toShort())
                    }
                }
            }
            else -> if (!diag.contains("unknown-layout")) {
                diag = "unknown-layout bands=$numBands frames=$numFrames cap=$cap ch=$ch — no-op"
                Log.w(TAG, diag)
            }
        }
    }

    // ---------------- video ----------------
    private val videoProcessor = object : LocalVideoTrack.ExternalVideoFrameProcessing {
        // Any null or thrown result falls back to the original frame, so a frame is always
        // delivered.
        override fun onFrame(frame: VideoFrame): VideoFrame {
            if (!enabled) return frame
            if (smooth <= 0.01 && glow <= 0.01 && brightness <= 0.01 && rosy <= 0.01 && filter == "natural")
                return frame
            return try { processVideo(frame) ?: frame }
            catch (e: Exception) { Log.w(TAG, "video process failed: ${e.message}"); frame }
        }
    }

    /**
     * Scales each chroma sample's distance from neutral 128, e.g. 160 with gain 1.2 gives 32·1.2 +
     * 128 = 166.
     */
    private fun copyChroma(src: ByteBuffer, dst: ByteBuffer, sStride: Int, dStride: Int, w: Int, h: Int, gain: Double) {
        for (j in 0 until h) {
            val sb = j * sStride; val db = j * dStride
            for (i in 0 until w) {
                val v = (src.get(sb + i).toInt() and 0xFF) - 128
                dst.put(db + i, (v * gain + 128.0).toInt().coerceIn(0, 255).toByte())
            }
        }
    }

    private fun processVideo(frame: VideoFrame): VideoFrame? {
        // The I420 copy is released in finally on every path, and a null result tells onFrame to
        // pass the original frame on.
        val src = frame.buffer.toI420() ?: return null
        try {
            val w = src.width; val h = src.height
            // Output goes to a fresh buffer so blur reads always see unmodified source pixels.
            val out = JavaI420Buffer.allocate(w, h)
            // Colour tints per filter: V gain, and U factor (applied as 2 - tb).
            val (tr, tb) = when (filter) {
                "cool" -> Pair(0.92, 1.1); "pink" -> Pair(1.07, 1.02)
                "warm" -> Pair(1.08, 0.88); "dream" -> Pair(1.05, 1.06)
                "vintage" -> Pair(1.05, 0.8); else -> Pair(1.0, 1.0)
            }
            // For example, brightness 0.5 and glow 0 give a lift of 14 added to luma.
            val lift = glow * 16.0 + brightness * 28.0
            // smooth 1 with no glow gives 0.88, which flattens luma around 128.
            val contrast = glow * 0.06 + (1.0 - smooth * 0.12)
            val chroma = glow * 0.1 + (rosy * 0.25 + 1.0)

            val sY = src.dataY; val dY = out.dataY
            val sStride = src.strideY; val dStride = out.strideY
            // Blend weight of the blur, up to 0.55 at smooth 1.
            val sm = (smooth * 0.55).toFloat()
            for (y in 0 until h) {
                val srow = y * sStride; val drow = y * dStride
                for (x in 0 until w) {
                    var v = sY.get(srow + x).toInt() and 0xFF
                    // Edge pixels keep their value because they lack a full set of neighbours.
                    if (sm > 0.01f && x > 0 && x < w - 1 && y > 0 && y < h - 1) {
                        // Weights the centre 4 and each of the four neighbours 1, with integer
                        // division by 8.
                        val blur = (v * 4 + (sY.get(srow - sStride + x).toInt() and 0xFF) +
                                (sY.get(srow + sStride + x).toInt() and 0xFF) +
                                (sY.get(srow + x - 1).toInt() and 0xFF) +
                                (sY.get(srow + x + 1).toInt() and 0xFF)) / 8
                        v = (blur * sm + (1f - sm) * v).toInt()
                    }
                    // For example, v 100 with contrast 0.88 and lift 14 gives -28·0.88 + 142 =
                    // 117.36, stored as 117.
                    dY.put(drow + x, ((v - 128) * contrast + 128.0 + lift).toInt().coerceIn(0, 255).toByte())
                }
            }
            // Chroma is processed at w / 2 by h / 2, using integer division.
            val hw = w / 2; val hh = h / 2
            // U gain, e.g. warm with no rosy or glow gives 2 - 0.88 = 1.12, and full rosy cuts it
            // by 15%.
            copyChroma(src.dataU, out.dataU, src.strideU, out.strideU, hw, hh, (1.0 - rosy * 0.15) * ((2.0 - tb) * chroma))
            // V gain, where full rosy raises it by 20% on top of the filter's tint.
            copyChroma(src.dataV, out.dataV, src.strideV, out.strideV, hw, hh, (rosy * 0.2 + 1.0) * (chroma * tr))

            // Keeps the source rotation and timestamp so the frame stays in sequence.
            return VideoFrame(out, frame.rotation, frame.timestampNs)
        } finally { src.release() }
    }

    /** Registers the audio processor and, when a track id is given, the video
     *  processor on that local video track. Soft-fails. Returns whether audio
     *  was hooked. */
    fun attach(videoTrackId: String?): Boolean {
        // Reports whether audio is registered, including from an earlier call.
        var audioHooked = false
        try {
            // A null plugin skips both audio and video registration.
            val plugin = FlutterWebRTCPlugin.sharedSingleton
            if (plugin != null && !audioRegistered) {
                plugin.audioProcessingController.capturePostProcessing
                    .addProcessor(audioProcessor)
                audioRegistered = true
            }
            audioHooked = audioRegistered
            if (!videoTrackId.isNullOrEmpty() && plugin != null) {
                val track = plugin.getLocalTrack(videoTrackId)
                // Skips tracks that are already hooked so the processor is never added twice.
                if (track is LocalVideoTrack && track !== videoTrack) {
                    // Unhooks the previous track before moving to the new one.
                    videoTrack?.removeProcessor(videoProcessor)
                    track.addProcessor(videoProcessor)
                    videoTrack = track
                    diag = "attached audio=$audioRegistered video=true"
                }
            }
        } catch (e: Exception) {
            diag = "attach failed: ${e.message}"; Log.w(TAG, diag)
        }
        // Enabled even if a processor registration failed.
        enabled = true
        return audioHooked
    }

    /**
     * The audio processor stays registered, and clearing enabled makes process return immediately.
     */
    fun detach() {
        enabled = false; musicPlaying = false
        try { videoTrack?.removeProcessor(videoProcessor) } catch (e: Exception) {}
        videoTrack = null
    }

    /**
     * Returns at once, and onDone runs on the decode thread, not the caller's.
     */
    fun loadMusic(path: String, onDone: (Boolean) -> Unit) {
        // Decode on a background thread.
        Thread { decodeMusic(path, onDone) }.start()
    }

    private fun decodeMusic(path: String, onDone: (Boolean) -> Unit) {
        var ok = false
        // Held outside the try so the finally below releases them on every path.
        var extractor: MediaExtractor? = null; var decoder: MediaCodec? = null
        try {
            val ex = MediaExtractor().also { extractor = it }.apply { setDataSource(path) }
            var track = -1; var fmt: MediaFormat? = null
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                // Uses the first track whose MIME type is audio.
                if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) { track = i; fmt = f; break }
            }
            if (track >= 0 && fmt != null) {
                ex.selectTrack(track)
                val inRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                val inCh = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                val codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!).also { decoder = it }.apply {
                    configure(fmt, null, null, 0); start()
                }
                // Starts with capacity for 60 seconds of mono samples at the input rate.
                val out = ArrayList<Short>(inRate * 60)
                val info = MediaCodec.BufferInfo()
                // The limit is checked once per loop pass, so the last output buffer can take the
                // total past it.
                val maxSamples = inRate * 720 // cap ~12 minutes of PCM
                var inputDone = false; var outputDone = false
                while (!outputDone && out.size < maxSamples) {
                    if (!inputDone) {
                        // Waits up to 10 ms for a free input buffer.
                        val idx = codec.dequeueInputBuffer(10000)
                        if (idx >= 0) {
                            val buf = codec.getInputBuffer(idx)!!
                            val size = ex.readSampleData(buf, 0)
                            // End of input is sent as an empty buffer carrying the end-of-stream
                            // flag.
                            if (size < 0) { codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                            else { codec.queueInputBuffer(idx, 0, size, ex.sampleTime, 0); ex.advance() }
                        }
                    }
                    val oi = codec.dequeueOutputBuffer(info, 10000)
                    if (oi >= 0) {
                        val ob = codec.getOutputBuffer(oi)!!
                        ob.order(ByteOrder.nativeOrder())
                        val sb = ob.asShortBuffer()
                        // Treats the output as 16-bit PCM, so the byte size divided by 2 and by
                        // the channel count gives the frame count.
                        val frames = info.size / 2 / max(1, inCh)
                        for (f in 0 until frames) {
                            var s = 0
                            // Averages all channels into one mono sample.
                            for (c in 0 until inCh) s += sb.get(f * inCh + c).toInt()
                            out.add((s / max(1, inCh)).toShort())
                        }
                        codec.releaseOutputBuffer(oi, false)
                        // Decoding ends only once the decoder flags its last output.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    }
                }
                codec.stop()
                if (out.isNotEmpty()) {
                    // The new array replaces the old one in a single write, and playback restarts
                    // from the beginning without setting musicPlaying.
                    musicPcm = out.toShortArray(); musicRate = inRate; musicPos = 0.0
                    ok = true
                    diag = "music decoded ${out.size} samples @${inRate}Hz"; Log.i(TAG, diag)
                }
            }
        } catch (e: Exception) { diag = "music decode failed: ${e.message}"; Log.w(TAG, diag) }
        finally { decoder?.release(); extractor?.release() }
        // Reports false when decoding throws, when no audio track is found, or when no samples
        // were produced.
        onDone(ok)
    }
}
