/*
 * Receives FCM data messages and applies the same call routing as the broadcast receiver, but
 * reads fields only from RemoteMessage.data. An incoming_call payload must pass a two-minute
 * timestamp window and a background check. It then takes a partial wake lock for up to 15 seconds
 * before IncomingCallNotificationHelper posts the ringing notification. call_cancelled and
 * call_ended stop the ringing and the ongoing-call service, and only a cancel received in the
 * background adds a missed-call notice. New tokens are only logged.
 */
package com.velvinex.app

import android.os.PowerManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Native Firebase Cloud Messaging service for VelviNex.
 */
class VelviNexFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "VelviNexFCMService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data
        // Messages that carry no data payload have an empty map and are left alone here.
        if (data.isEmpty()) return

        // type selects the branch. A missing type, or one not listed in the when, is ignored.
        val msgType = data["type"] ?: return
        android.util.Log.d(TAG, "Native FCM onMessageReceived: type=$msgType, roomId=${data["roomId"]}")

        when (msgType) {
            "incoming_call" -> {
                val roomId = data["roomId"] ?: return
                val callerUserId = data["callerUserId"] ?: ""
                val callerName = data["callerName"] ?: "Sampleco User"
                val callerAvatar = data["callerAvatar"] ?: ""
                val callType = data["callType"] ?: "video"
                // On this path a missing price defaults to "0", whereas the broadcast receiver
                // uses "60".
                val pricePerMinute = data["pricePerMinute"] ?: "0"
                val timestampStr = data["timestamp"]

                // Ignore incoming_call pushes more than 2 minutes away from now
                val ts = timestampStr?.toLongOrNull() ?: System.currentTimeMillis()
                val nowMs = System.currentTimeMillis()
                if (Math.abs(nowMs - ts) > 2 * 60 * 1000) {
                    android.util.Log.d(TAG, "Ignoring stale incoming_call push for room $roomId (ts delta: ${System.currentTimeMillis() - ts}ms)")
                    return
                }

                // The in-app UI handles the call while the app is in the foreground
                if (IncomingCallNotificationHelper.isAppInForeground(this)) {
                    android.util.Log.d(TAG, "App is in foreground; in-app UI will handle room $roomId")
                    return
                }

                // Wake the device briefly before posting the notification
                try {
                    // acquire(15_000) makes the lock lapse on its own after 15 seconds. Any
                    // failure while creating or taking it is only logged, so the notification is
                    // still posted.
                    val powerManager = getSystemService(POWER_SERVICE) as PowerManager
                    @Suppress("DEPRECATION")
                    val wl = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "Sampleco:IncomingCallFCMWakeLock"
                    )
                    wl.acquire(15_000)
                } catch (e: Exception) {
                    android.util.Log.w(TAG, "WakeLock acquisition warning: ${e.message}")
                }

                android.util.Log.d(TAG, "Waking device and posting incoming $callType call from $callerName ($roomId)")
                IncomingCallNotificationHelper.showIncomingCallNotification(
                    context = this,
                    roomId = roomId,
                    callerUserId = callerUserId,
                    callerName = callerName,
                    callerAvatar = callerAvatar,
                    callType = callType,
                    pricePerMinute = pricePerMinute
                )
            }
            "call_cancelled", "call_ended" -> {
                val callerName = data["callerName"] ?: "Sampleco User"
                val callType = data["callType"] ?: "video"

                android.util.Log.d(TAG, "Cancelling incoming call ringtone & notifications ($msgType)")
                // Ringing and the ongoing call are both stopped for either type, whichever state
                // the device is in.
                IncomingCallNotificationHelper.cancelIncomingCall(this)
                OngoingCallForegroundService.stop(this)

                // A missed-call notice is posted only for a cancel received while the app is in
                // the background. call_ended never posts one.
                if (msgType == "call_cancelled") {
                    if (!IncomingCallNotificationHelper.isAppInForeground(this)) {
                        IncomingCallNotificationHelper.showMissedCallNotification(this, callerName, callType)
                    }
                }
            }
        }
    }

    /**
     * The token value is not logged, stored or sent anywhere in this method.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        android.util.Log.d(TAG, "Native FCM onNewToken received")
    }
}
