/*
 * Handles the Decline and Hang Up buttons on call notifications. Each action first clears the
 * local call UI. Then, for a non-empty roomId, postRoomCallState calls goAsync and hands the
 * pending result to sendCallState. sendCallState POSTs {"roomId": ...} to the backend on a new
 * thread and finishes the result in every case. The bearer token is read from Flutter's shared
 * preferences file.
 */
package com.velvinex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/// Receives notification action buttons (Decline / Hang Up) from the call notifications.
class IncomingCallActionReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "VelviNexCallAction"

        /// Posts the room's call state to the backend on a background thread,
        /// finishing the pending broadcast result when done.
        private fun sendCallState(
            baseUrl: String,
            endpoint: String,
            roomId: String,
            pendingResult: BroadcastReceiver.PendingResult,
            bearerToken: String?,
        ) {
            // The network call runs on its own thread, off onReceive. The broadcast is kept alive
            // only until finish is called in the finally block.
            Thread {
                try {
                    val url = URL("${baseUrl}$endpoint")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    // Connecting and reading each give up after 6000 ms, and the resulting
                    // exception is caught below.
                    conn.connectTimeout = 6000
                    conn.readTimeout = 6000
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    // The token is attached only when it is non-empty, the URL uses https and the
                    // host is the API host. Any other base URL gets the request without an
                    // Authorization header.
                    if (!bearerToken.isNullOrEmpty() && url.protocol == "https" && url.host == "api.lumora.example") {
                        conn.setRequestProperty("Authorization", "Bearer $bearerToken")
                    }

                    val body = JSONObject().put("roomId", roomId).toString()
                    OutputStreamWriter(conn.outputStream).use { writer -> writer.write(body) }

                    // Reading responseCode sends the request and waits for the reply. The status
                    // is only logged, so a 4xx or 5xx reply ends the same way as a 200.
                    val status = conn.responseCode
                    Log.d(TAG, "Background $endpoint HTTP status: $status for room $roomId")
                    conn.disconnect()
                } catch (e: Exception) {
                    Log.w(TAG, "Background $endpoint failed: ${e.message}")
                } finally {
                    pendingResult.finish()
                }
            }.start()
        }
    }

    private fun postRoomCallState(context: Context, endpoint: String, roomId: String) {
        // goAsync has to be called inside onReceive, and its result must be finished exactly once.
        // sendCallState does that in its finally block.
        val pendingResult = goAsync()
        val baseUrl = IncomingCallNotificationHelper.getApiBaseUrl(context)

        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Flutter's shared_preferences plugin stores keys with the flutter. prefix, which is why
        // the key has it. Whitespace is trimmed, and a blank token sends no Authorization header.
        val bearerToken = prefs.getString("flutter.velvinex_token", null)?.trim()

        sendCallState(baseUrl, endpoint, roomId, pendingResult, bearerToken)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // A missing roomId becomes an empty string. The local UI is still cleared, but the backend
        // call is skipped.
        val roomId = intent.getStringExtra(IncomingCallNotificationHelper.EXTRA_ROOM_ID) ?: ""

        when (action) {
            IncomingCallNotificationHelper.ACTION_DECLINE -> {
                IncomingCallNotificationHelper.cancelIncomingCall(context)
                if (roomId.isNotEmpty()) {
                    postRoomCallState(context, "/api/v1/call/reject", roomId)
                }
            }
            IncomingCallNotificationHelper.ACTION_HANGUP -> {
                IncomingCallNotificationHelper.cancelIncomingCall(context)
                OngoingCallForegroundService.stop(context)
                // The returned flag is only logged, and the end request to the backend is sent
                // whether or not dispatch succeeded.
                val dispatched = MainActivity.dispatchHangupFromNotification(roomId)
                Log.d(TAG, "Notification Hang Up dispatched to Flutter=$dispatched for room=$roomId")
                if (roomId.isNotEmpty()) {
                    postRoomCallState(context, "/api/v1/call/end", roomId)
                }
            }
        }
    }
}
