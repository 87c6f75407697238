package com.velvinex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat

/**
 * Foreground service that keeps an ongoing-call notification posted, with a call-style
 * layout, a hang-up action and a tap that returns to the call in the app.
 */
class OngoingCallForegroundService : Service() {
    /**
     * Last non-empty peer values received. Blank extras never overwrite them, so a later update or
     * a sticky restart with a null intent keeps showing the previous peer and call type.
     */
    private var currentPeerName: String = "Nanamet User"
    private var currentPeerAvatar: String = ""
    private var currentCallType: String = "audio"

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Resets the shared companion state so that start() and any avatar thread still running see no
     * active call once the service is gone.
     */
    override fun onDestroy() {
        isRunning = false
        activeRoomId = ""
        callStartTimeMs = 0L
        super.onDestroy()
    }

    /**
     * Handles a stop request or a start/update request. A null intent from a sticky restart gives
     * empty extras, so the peer fields are kept; but roomId is empty, so sameActiveCall is false
     * and the timer restarts at the current time.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP_ONGOING) {
            stopAndRemove()
            return START_NOT_STICKY
        }
        IncomingCallNotificationHelper.ensureChannels(this)
        val roomId = intent?.getStringExtra(IncomingCallNotificationHelper.EXTRA_ROOM_ID)?.trim().orEmpty()
        val peerName = intent?.getStringExtra(IncomingCallNotificationHelper.EXTRA_CALLER_NAME)?.trim().orEmpty()
        val peerAvatar = intent?.getStringExtra(IncomingCallNotificationHelper.EXTRA_CALLER_AVATAR)?.trim().orEmpty()
        val callType = intent?.getStringExtra(IncomingCallNotificationHelper.EXTRA_CALL_TYPE)?.trim().orEmpty()
        val requestedStart = intent?.getLongExtra(EXTRA_START_TIME_MS, 0L) ?: 0L
        val sameActiveCall = isRunning && roomId.isNotEmpty() && roomId == activeRoomId

        // Start time precedence: an explicit positive extra wins, then the existing start for the
        // same running room, then now. For example, start() for room "r1" while r1 has been
        // running since 5000 passes 5000, so the chronometer keeps counting from 5000 instead of
        // resetting.
        callStartTimeMs = when {
            requestedStart > 0L -> requestedStart
            sameActiveCall && callStartTimeMs > 0L -> callStartTimeMs
            else -> System.currentTimeMillis()
        }
        if (roomId.isNotEmpty()) activeRoomId = roomId
        if (peerName.isNotEmpty()) currentPeerName = peerName
        if (peerAvatar.isNotEmpty()) currentPeerAvatar = peerAvatar
        if (callType.isNotEmpty()) currentCallType = callType
        // Set before posting so the avatar thread's isRunning check passes for this call.
        isRunning = true

        // A monogram placeholder lets the notification appear immediately instead of waiting for
        // the avatar to load. After startForegroundService, the service must reach startForeground
        // promptly.
        val fallbackAvatar = IncomingCallNotificationHelper.createMonogramBitmap(currentPeerName)
        promoteToForeground(buildOngoingNotification(activeRoomId, currentPeerName, currentCallType, callStartTimeMs, fallbackAvatar))

        // Load the real avatar on a background thread, then update the same notification.
        if (currentPeerAvatar.isNotEmpty()) {
            // Values are copied into locals so the worker thread uses this request's data even if
            // a later onStartCommand changes the fields meanwhile.
            val roomForAvatar = activeRoomId
            val nameForAvatar = currentPeerName
            val callTypeForAvatar = currentCallType
            val avatarUrl = currentPeerAvatar
            val startForAvatar = callStartTimeMs
            Thread { updateAvatarNotification(avatarUrl, roomForAvatar, nameForAvatar, callTypeForAvatar, startForAvatar) }.start()
        }
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // arrives with a null intent, handled above.
        return START_STICKY
    }

    private fun buildOngoingNotification(
        roomId: String,
        peerName: String,
        callType: String,
        startTimeMs: Long,
        avatarBitmap: Bitmap?
    ): Notification {
        // Any callType other than "audio" (case-insensitive), including an empty string, is shown
        // as a video call.
        val isAudioCall = callType.equals("audio", ignoreCase = true)
        val callLabel = if (isAudioCall) "Ongoing voice call" else "Ongoing video call"
        val safeName = peerName.ifBlank { "Nanamet User" }

        // SINGLE_TOP and REORDER_TO_FRONT bring an existing MainActivity forward rather than
        // stacking a new one; the extras tell it which room to return to.
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            action = IncomingCallNotificationHelper.ACTION_RETURN_TO_CALL
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            putExtra(IncomingCallNotificationHelper.EXTRA_CALL_ACTION, "return_to_call")
            putExtra(IncomingCallNotificationHelper.EXTRA_ROOM_ID, roomId)
            putExtra(IncomingCallNotificationHelper.EXTRA_CALLER_NAME, safeName)
            putExtra(IncomingCallNotificationHelper.EXTRA_CALL_TYPE, callType)
        }
        // With a fixed request code and FLAG_UPDATE_CURRENT, each rebuild reuses one PendingIntent
        // and replaces its extras, so a tap always carries the current room.
        val contentPendingIntent = PendingIntent.getActivity(
            this,
            2001,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val hangUpIntent = Intent(this, IncomingCallActionReceiver::class.java).apply {
            action = IncomingCallNotificationHelper.ACTION_HANGUP
            putExtra(IncomingCallNotificationHelper.EXTRA_ROOM_ID, roomId)
            putExtra(IncomingCallNotificationHelper.EXTRA_CALLER_NAME, safeName)
            putExtra(IncomingCallNotificationHelper.EXTRA_CALL_TYPE, callType)
        }
        val hangUpPendingIntent = PendingIntent.getBroadcast(
            this,
            2002,
            hangUpIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val avatarIcon = avatarBitmap?.let { IconCompat.createWithBitmap(it) }
        val caller = Person.Builder()
            .setName(safeName)
            .setIcon(avatarIcon)
            .setImportant(true)
            .build()

        // Silent and only-alert-once stop rebuilds, such as the avatar update, from alerting
        // again. setWhen plus setUsesChronometer shows elapsed time counted from startTimeMs, so a
        // preserved start time keeps the on-screen timer continuous.
        val builder = NotificationCompat.Builder(this, IncomingCallNotificationHelper.CHANNEL_ONGOING_CALLS)
            .setSmallIcon(R.drawable.ic_call_notification)
            .setContentTitle(safeName)
            .setContentText(callLabel)
            .setOngoing(true)
            .setAutoCancel(false)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSilent(true)
            .setShowWhen(true)
            .setWhen(startTimeMs)
            .setUsesChronometer(true)
            .setColor(Color.parseColor("#10B981"))
            .setColorized(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentPendingIntent)
            .addAction(R.drawable.ic_call_notification, "Hang Up", hangUpPendingIntent)

        if (avatarBitmap != null) builder.setLargeIcon(avatarBitmap)

        // CallStyle is applied only on Android 12 and later; older versions show the plain layout
        // with the Hang Up action button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(
                NotificationCompat.CallStyle.forOngoingCall(caller, hangUpPendingIntent)
                    .setIsVideo(!isAudioCall)
            )
        }

        return builder.build()
    }

    /**
     * Picks the foreground service type by API level. On Android 14+, the microphone type is
     * claimed only when RECORD_AUDIO is granted, because claiming it without that permission makes
     * startForeground throw. If the combined type still fails, it retries with the phone-call type
     * alone. Any further failure falls back to posting an ordinary notification so the call stays
     * visible.
     */
    private fun promoteToForeground(notification: Notification) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val hasMicPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                val foregroundType = if (hasMicPermission)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                else ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                try {
                    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, foregroundType)
                } catch (e: Exception) {
                    Log.w(TAG, "Falling back to PHONE_CALL foreground type: ${e.message}")
                    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            } else {
                // Before Android 10, startForeground takes no service type.
                @Suppress("DEPRECATION")
                startForeground(NOTIFICATION_ID, notification)
            }
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.e(TAG, "startForeground failed, posting standard ongoing notification: ${e.message}")
            try {
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification)
            } catch (_: Exception) {}
        }
    }

    private fun updateAvatarNotification(avatarUrl: String, roomId: String, peerName: String, callType: String, startTimeMs: Long) {
        // Runs on the worker thread. The checks after loading drop the bitmap if the call ended or
        // switched rooms during the load, so a stale avatar is never posted over a newer call or a
        // cancelled notification.
        val avatarBitmap = IncomingCallNotificationHelper.loadCircularAvatarBitmap(applicationContext, avatarUrl)
        if (avatarBitmap == null || !isRunning || roomId != activeRoomId) return
        try {
            val notification = buildOngoingNotification(roomId, peerName, callType, startTimeMs, avatarBitmap)
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.w(TAG, "Failed updating ongoing call avatar: ${e.message}")
        }
    }

    /**
     * Shared state is cleared first so any in-flight avatar thread sees isRunning false and skips
     * its notify.
     */
    private fun stopAndRemove() {
        isRunning = false
        activeRoomId = ""
        callStartTimeMs = 0L
        @Suppress("DEPRECATION")
        try { stopForeground(true) } catch (_: Exception) {}
        try { (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID) } catch (_: Exception) {}
        stopSelf()
    }

    companion object {
        private const val TAG = "VelviNexOngoingCall"
        private const val NOTIFICATION_ID = IncomingCallNotificationHelper.ONGOING_CALL_NOTIFICATION_ID
        const val ACTION_START_ONGOING = "com.velvinex.app.ACTION_START_ONGOING_CALL"
        const val ACTION_STOP_ONGOING = "com.velvinex.app.ACTION_STOP_ONGOING_CALL"
        const val EXTRA_START_TIME_MS = "startTimeMs"

        @Volatile var isRunning: Boolean = false
            private set
        @Volatile var activeRoomId: String = ""
            private set
        @Volatile var callStartTimeMs: Long = 0L
            private set

        /**
         * Resolves the start time on the caller's side with the same precedence as onStartCommand,
         * so restarting the same running room keeps its timer, while a different room or no
         * running call starts from now. Errors are logged, not thrown.
         */
        fun start(context: Context, roomId: String, peerName: String, peerAvatar: String, callType: String, startTimeMs: Long = 0L) {
            try {
                val startTime = when {
                    startTimeMs > 0L -> startTimeMs
                    isRunning && activeRoomId.isNotEmpty() && activeRoomId == roomId && callStartTimeMs > 0L -> callStartTimeMs
                    else -> System.currentTimeMillis()
                }
                val intent = Intent(context, OngoingCallForegroundService::class.java).apply {
                    action = ACTION_START_ONGOING
                    putExtra(IncomingCallNotificationHelper.EXTRA_ROOM_ID, roomId)
                    putExtra(IncomingCallNotificationHelper.EXTRA_CALLER_NAME, peerName)
                    putExtra(IncomingCallNotificationHelper.EXTRA_CALLER_AVATAR, peerAvatar)
                    putExtra(IncomingCallNotificationHelper.EXTRA_CALL_TYPE, callType)
                    putExtra(EXTRA_START_TIME_MS, startTime)
                }
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start OngoingCallForegroundService: ${e.message}")
            }
        }

        /**
         * Clears the shared state and cancels the notification at once, before the service stops,
         * so the notification disappears even if stopping the service fails. onDestroy then
         * repeats the reset.
         */
        fun stop(context: Context) {
            isRunning = false
            activeRoomId = ""
            callStartTimeMs = 0L
            try { (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID) } catch (_: Exception) {}
            try {
                val intent = Intent(context, OngoingCallForegroundService::class.java).apply { action = ACTION_STOP_ONGOING }
                context.stopService(intent)
            } catch (e: Exception) {
                Log.w(TAG, "Stop ongoing service warning: ${e.message}")
            }
        }
    }
}
