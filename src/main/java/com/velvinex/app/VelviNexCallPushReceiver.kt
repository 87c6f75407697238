/*
 * Handles call push broadcasts that arrive as raw intents. onReceive wraps the intent extras in a
 * RemoteMessage and reads each field through getVal, which falls back to the raw extras and their
 * gcm.notification.-prefixed form. An incoming_call message is dropped if its timestamp is more
 * than two minutes off or if the app is in the foreground. Otherwise
 * IncomingCallNotificationHelper posts the ringing notification. Cancel and end messages clear the
 * ringing and ongoing-call state, and a cancel received in the background also posts a missed-call
 * notification.
 */
package com.velvinex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.firebase.messaging.RemoteMessage

/**
 * Native BroadcastReceiver for incoming call push data messages dispatched by Firebase.
 */
class VelviNexCallPushReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "VelviNexCallPushReceiver"
        
        // Helper to look up keys robustly
        private fun getVal(data: Map<String, String>, bundle: Bundle?, key: String): String? {
            return data[key] 
                ?: bundle?.getString(key) 
                ?: bundle?.getString("gcm.notification.$key")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras

        // Extract any nested data items mapped from Firebase keys
        val data = try {
            if (extras != null) {
                RemoteMessage(extras).data
            } else {
                emptyMap<String, String>()
            }
        } catch (e: Exception) {
            emptyMap<String, String>()
        }

        // Without a type there is nothing to route, so the broadcast is ignored. Types not listed
        // in the when also do nothing.
        val type = getVal(data, extras, "type") ?: return

        when (type) {
            "incoming_call" -> {
                // roomId is the only required call field. The others fall back to defaults, so a
                // sparse payload still rings.
                val roomId = getVal(data, extras, "roomId") ?: return
                val callerUserId = getVal(data, extras, "callerUserId") ?: ""
                val callerName = getVal(data, extras, "callerName") ?: "Sampleco User"
                val callerAvatar = getVal(data, extras, "callerAvatar") ?: ""
                val callType = getVal(data, extras, "callType") ?: "video"
                val pricePerMinute = getVal(data, extras, "pricePerMinute") ?: "60"
                val timestampStr = getVal(data, extras, "timestamp")

                // Stale Check
                val ts = timestampStr?.toLongOrNull() ?: System.currentTimeMillis()
                val nowMs = System.currentTimeMillis()
                if (Math.abs(nowMs - ts) > 2 * 60 * 1000) {
                    android.util.Log.d(TAG, "Ignoring stale incoming_call push for room $roomId (ts delta: ${System.currentTimeMillis() - ts}ms)")
                    return
                }

                // Foreground Bypass
                if (IncomingCallNotificationHelper.isAppInForeground(context)) {
                    android.util.Log.d(TAG, "App is in foreground; letting in-app IncomingCallOverlay handle room $roomId")
                    return
                }

                android.util.Log.d(TAG, "Waking device for background incoming $callType call from $callerName ($roomId)")
                IncomingCallNotificationHelper.showIncomingCallNotification(
                    context = context,
                    roomId = roomId,
                    callerUserId = callerUserId,
                    callerName = callerName,
                    callerAvatar = callerAvatar,
                    callType = callType,
                    pricePerMinute = pricePerMinute
                )
            }
            "call_cancelled", "call_ended" -> {
                val callerName = getVal(data, extras, "callerName") ?: "Sampleco User"
                val callType = getVal(data, extras, "callType") ?: "video"

                android.util.Log.d(TAG, "Stopping incoming/ongoing call ($type) from $callerName")
                // Both stops run for either type, so an end message also clears a notification
                // that is still ringing.
                IncomingCallNotificationHelper.cancelIncomingCall(context)
                OngoingCallForegroundService.stop(context)

                // If call is cancelled, show missed call notification if app is in background
                if (type == "call_cancelled") {
                    // A cancel seen while the app is open posts no missed-call notice, and
                    // call_ended never posts one.
                    if (!IncomingCallNotificationHelper.isAppInForeground(context)) {
                        IncomingCallNotificationHelper.showMissedCallNotification(context, callerName, callType)
                    }
                }
            }
        }
    }
}
