/*
 * The app's Flutter activity and its launcher. Launches from the call notifications and the
 * incoming-call screen carry call_action (accept, open or return_to_call) with the call's extras,
 * which are stored with savePendingCallAction until Dart takes them; accept also stops the
 * ringing. The platform channel hands Dart the native calls that nothing else makes: the native
 * config, the pending call action, the ongoing-call service and the live audio/video effects. A
 * Hang Up from the ongoing-call notification reaches Dart on the same channel.
 */
package com.velvinex.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        const val CHANNEL = "com.velvinex.app/native_call"

        /** Extras copied from a call launch into the pending action. */
        private val CALL_EXTRAS = listOf(
            IncomingCallNotificationHelper.EXTRA_ROOM_ID,
            IncomingCallNotificationHelper.EXTRA_CALLER_USER_ID,
            IncomingCallNotificationHelper.EXTRA_CALLER_NAME,
            IncomingCallNotificationHelper.EXTRA_CALLER_AVATAR,
            IncomingCallNotificationHelper.EXTRA_CALL_TYPE,
            IncomingCallNotificationHelper.EXTRA_PRICE_PER_MINUTE
        )

        /** The channel of the activity whose Flutter engine is attached, if any. */
        @Volatile
        private var attachedChannel: MethodChannel? = null

        /**
         * Sends a notification's Hang Up to Dart as hangupFromNotification with the roomId.
         * Returns false when no Flutter activity is attached to receive it.
         */
        fun dispatchHangupFromNotification(roomId: String): Boolean {
            val channel = attachedChannel ?: return false
            channel.invokeMethod("hangupFromNotification", mapOf("roomId" to roomId))
            return true
        }
    }

    private var channel: MethodChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storeCallAction(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        storeCallAction(intent)
    }

    override fun onDestroy() {
        channel?.setMethodCallHandler(null)
        if (attachedChannel === channel) attachedChannel = null
        super.onDestroy()
    }

    /** A launch without call_action (the launcher, the missed-call tap) stores nothing. */
    private fun storeCallAction(intent: Intent?) {
        val action = intent?.getStringExtra(IncomingCallNotificationHelper.EXTRA_CALL_ACTION) ?: return
        if (action == "accept") IncomingCallNotificationHelper.cancelIncomingCall(this)
        val data = CALL_EXTRAS.mapNotNull { key -> intent.getStringExtra(key)?.let { key to it } }.toMap()
        IncomingCallNotificationHelper.savePendingCallAction(this, action, data)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        methodChannel.setMethodCallHandler { call, result ->
            fun text(key: String) = call.argument<String>(key).orEmpty()
            fun number(key: String) = call.argument<Number>(key)
            when (call.method) {
                "saveNativeConfig" -> {
                    IncomingCallNotificationHelper.saveNativeConfig(this, text("apiBaseUrl"), text("userId"))
                    result.success(true)
                }
                "consumePendingCallAction" ->
                    result.success(IncomingCallNotificationHelper.consumePendingCallAction(this))
                "startOngoingCall" -> {
                    OngoingCallForegroundService.start(
                        this, text("roomId"), text("callerName"), text("callerAvatar"), text("callType"),
                        number("startTimeMs")?.toLong() ?: 0L
                    )
                    result.success(true)
                }
                "stopOngoingCall" -> {
                    OngoingCallForegroundService.stop(this)
                    result.success(true)
                }
                "attachLiveProcessors" ->
                    result.success(NativeLiveProcessors.attach(call.argument<String>("videoTrackId")))
                "detachLiveProcessors" -> {
                    NativeLiveProcessors.detach()
                    result.success(true)
                }
                // Sets each knob that the call names and leaves the others as they are.
                "setLiveEffects" -> {
                    call.argument<String>("voicePreset")?.let { NativeLiveProcessors.voicePreset = it }
                    call.argument<String>("filter")?.let { NativeLiveProcessors.filter = it }
                    number("smooth")?.let { NativeLiveProcessors.smooth = it.toDouble() }
                    number("brightness")?.let { NativeLiveProcessors.brightness = it.toDouble() }
                    number("glow")?.let { NativeLiveProcessors.glow = it.toDouble() }
                    number("rosy")?.let { NativeLiveProcessors.rosy = it.toDouble() }
                    number("musicGain")?.let { NativeLiveProcessors.musicGain = it.toFloat() }
                    call.argument<Boolean>("musicPlaying")?.let { NativeLiveProcessors.musicPlaying = it }
                    result.success(true)
                }
                // The decoder reports on its own thread; the reply goes back on the main thread.
                "loadMusic" -> {
                    val mainHandler = Handler(Looper.getMainLooper())
                    NativeLiveProcessors.loadMusic(text("path")) { ok -> mainHandler.post { result.success(ok) } }
                }
                "liveDiag" -> result.success(NativeLiveProcessors.diag)
                else -> result.notImplemented()
            }
        }
        channel = methodChannel
        attachedChannel = methodChannel
    }
}
