/*
 * Stand-in for the flutter_webrtc plugin, which no registry here serves: the shared instance, its
 * audio processing controller and the local tracks that getUserMedia makes, looked up by id.
 * The media itself is org.webrtc's, from the served io.github.webrtc-sdk:android.
 */
package com.cloudwebrtc.webrtc

import com.cloudwebrtc.webrtc.audio.AudioProcessingController
import com.cloudwebrtc.webrtc.video.LocalVideoTrack

open class LocalTrack(val id: String)

class FlutterWebRTCPlugin {
    val audioProcessingController = AudioProcessingController()
    private val localTracks = HashMap<String, LocalTrack>()

    init {
        sharedSingleton = this
    }

    /** Makes the local camera track under [trackId], as getUserMedia does. */
    fun getUserMedia(trackId: String): LocalVideoTrack =
        LocalVideoTrack(trackId).also { localTracks[trackId] = it }

    fun getLocalTrack(trackId: String): LocalTrack? = localTracks[trackId]

    companion object {
        @JvmStatic
        var sharedSingleton: FlutterWebRTCPlugin? = null
            private set
    }
}
