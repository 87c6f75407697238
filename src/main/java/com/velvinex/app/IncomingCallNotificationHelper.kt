/*
 * Posts and manages native incoming-call alerts. showIncomingCallNotification wakes the screen,
 * records the ringing room id, starts a looping ringtone and vibration, and posts a notification
 * with a generated initial avatar. A background thread then downloads the caller's photo and
 * reposts the notification if that room is still ringing. The shared activeRingingRoomId gates
 * that refresh, and cancelIncomingCall clears it, removes the notification, stops sound and
 * vibration, and broadcasts a dismiss action to the app's own package. A small SharedPreferences
 * store holds the API base URL, the user id and one pending call action that expires after sixty
 * seconds.
 */
package com.velvinex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

import org.json.JSONObject

/**
 * Native incoming call notifications:
 * - Updates the ringing notification with the caller's photo once it has loaded
 * - Full-Screen Intent launches IncomingCallActivity
 * - Looping ringtone and vibration while ringing
 * - Wakes the screen with a 15-second WakeLock
 * - Pending action storage for launches from background
 */
object IncomingCallNotificationHelper {
    private const val TAG = "VelviNexCallHelper"
    private const val PREFS_NAME = "velvinex_native_call_prefs"
    private const val KEY_API_BASE_URL = "api_base_url"
    private const val KEY_USER_ID = "user_id"
    /**
     * Holds at most one pending action as a JSON string, so each save overwrites the previous one.
     */
    private const val KEY_PENDING_CALL_JSON = "pending_call_json"
    /**
     * Save time in epoch milliseconds, compared against the sixty-second window in
     * consumePendingCallAction.
     */
    private const val KEY_PENDING_CALL_TS = "pending_call_ts"
    const val DEFAULT_API_BASE_URL = "https://api.lumora.example"
    
    /**
     * On Android O and later a channel's importance, sound and vibration are fixed once it exists
     * on a device, so edits to ensureChannels only reach existing installs under a new channel id.
     */
    const val CHANNEL_INCOMING_CALLS = "velvinex_incoming_calls_v2"
    const val CHANNEL_ONGOING_CALLS = "velvinex_ongoing_calls_v2"
    const val CHANNEL_GENERAL = "velvinex_notifications"
    
    /**
     * Every post uses these fixed ids. Reposting with INCOMING_CALL_NOTIFICATION_ID replaces the
     * ringing notification in place, which the avatar refresh relies on.
     */
    const val INCOMING_CALL_NOTIFICATION_ID = 99001
    const val MISSED_CALL_NOTIFICATION_ID = 99002
    const val ONGOING_CALL_NOTIFICATION_ID = 99003

    const val ACTION_ACCEPT = "com.velvinex.app.ACTION_ACCEPT_CALL"
    const val ACTION_DECLINE = "com.velvinex.app.ACTION_DECLINE_CALL"
    const val ACTION_OPEN = "com.velvinex.app.ACTION_OPEN_CALL"
    const val ACTION_HANGUP = "com.velvinex.app.ACTION_HANGUP_CALL"
    const val ACTION_RETURN_TO_CALL = "com.velvinex.app.ACTION_RETURN_TO_CALL"
    /**
     * Sent by cancelIncomingCall as a broadcast limited to this package, so any open incoming-call
     * screen can close itself.
     */
    const val ACTION_DISMISS_UI = "com.velvinex.app.ACTION_DISMISS_INCOMING_CALL_UI"
    
    /**
     * Extra keys shared by every intent built here, so receivers read the same names whichever
     * action launched them.
     */
    const val EXTRA_CALL_ACTION = "call_action"
    const val EXTRA_ROOM_ID = "roomId"
    const val EXTRA_CALLER_USER_ID = "callerUserId"
    const val EXTRA_CALLER_NAME = "callerName"
    const val EXTRA_CALLER_AVATAR = "callerAvatar"
    const val EXTRA_CALL_TYPE = "callType"
    const val EXTRA_PRICE_PER_MINUTE = "pricePerMinute"

    /**
     * After startInAppRingtone succeeds, either inAppMediaPlayer or inAppRingtone holds the
     * playing sound. stopInAppRingtone releases both and sets them back to null.
     */
    private var inAppMediaPlayer: MediaPlayer? = null
    private var inAppRingtone: Ringtone? = null
    private var inAppVibrator: Vibrator? = null

    /**
     * Volatile because the avatar download thread reads this while the posting path and
     * cancelIncomingCall write it. An empty string means no call is ringing.
     */
    @Volatile
    private var activeRingingRoomId: String = ""

    /**
     * Returns early below API 26, where channels do not exist. Creating a channel whose id already
     * exists does not change its sound or vibration, so every post can call this again without
     * side effects on those settings.
     */
    fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val defaultRingtone: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val incoming = NotificationChannel(
            CHANNEL_INCOMING_CALLS,
            "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Full-screen ringing alerts for incoming Lumora audio and video calls"
            enableVibration(true)
            // Waveform in milliseconds: no delay, 1000 on, 600 off, 1000 on, 600 off.
            vibrationPattern = longArrayOf(0, 1000, 600, 1000, 600)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(defaultRingtone, attributes)
            setBypassDnd(true)
            setShowBadge(true)
        }
        manager.createNotificationChannel(incoming)

        val ongoing = NotificationChannel(
            CHANNEL_ONGOING_CALLS,
            "Ongoing Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Persistent call status bar timer chip and notification shade card during active Lumora calls"
            enableVibration(false)
            // A null sound keeps the ongoing-call channel silent, so timer and status updates
            // during a call never alert.
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(false)
        }
        manager.createNotificationChannel(ongoing)

        val general = NotificationChannel(
            CHANNEL_GENERAL,
            "Lumora Notifications",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Missed calls, messages, and live stream notifications"
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(general)
    }

    /**
     * Reads the saved value, falling back to the default when none is stored, and passes it
     * through sanitizeApiBaseUrl.
     */
    fun getApiBaseUrl(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_API_BASE_URL, DEFAULT_API_BASE_URL)
        return sanitizeApiBaseUrl(saved)
    }

    fun sanitizeApiBaseUrl(raw: String?): String {
        // Null input becomes an empty string, and surrounding whitespace and trailing slashes are
        // removed before parsing.
        val trimmed = raw?.trim().orEmpty().trimEnd('/')
        return try {
            val uri = URI(trimmed)
            // Only an https URL on the API host is kept; anything else resolves to the default
            if (uri.scheme == "https" && uri.host == "api.lumora.example") trimmed else DEFAULT_API_BASE_URL
        } catch (_: Exception) {
            DEFAULT_API_BASE_URL
        }
    }

    /**
     * Counts as foreground only when three checks pass in order: the screen is interactive, the
     * keyguard is not locked, and a process named after this package has IMPORTANCE_FOREGROUND.
     * For example, an unlocked app behind a showing lock screen returns false. Any exception also
     * yields false.
     */
    fun isAppInForeground(context: Context): Boolean {
        return try {
            val powerManager =
                context.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            if (!powerManager.isInteractive) return false

            val keyguardManager =
                context.getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager
            if (keyguardManager.isKeyguardLocked) return false

            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            // The process list can be null, which is treated as background.
            val processes = activityManager.runningAppProcesses ?: return false
            val packageName = context.packageName
            processes.any {
                it.processName == packageName &&
                    it.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The URL passes through sanitizeApiBaseUrl before storage. apply() writes asynchronously, so
     * a read right after sees the in-memory value.
     */
    fun saveNativeConfig(context: Context, apiBaseUrl: String, userId: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY_API_BASE_URL, sanitizeApiBaseUrl(apiBaseUrl))
            .putString(KEY_USER_ID, userId)
            .apply()
    }

    /**
     * Builds a JSON object with "action" first and then each data entry. JSONObject.put replaces
     * existing keys, so a data key named "action" overwrites the action argument. Failures are
     * only logged, leaving any earlier pending action in place.
     */
    fun savePendingCallAction(context: Context, action: String, data: Map<String, String>) {
        try {
            val json = JSONObject()
            json.put("action", action)
            data.forEach { (key, value) -> json.put(key, value) }
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .putString(KEY_PENDING_CALL_JSON, json.toString())
                .putLong(KEY_PENDING_CALL_TS, System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed saving pending call action: ${e.message}")
        }
    }

    /**
     * Reads and then removes both keys before checking age, so an action is returned at most once.
     * An expired or unparsable action is also dropped, and a second call returns null.
     */
    fun consumePendingCallAction(context: Context): Map<String, String>? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString(KEY_PENDING_CALL_JSON, null) ?: return null
        val ts = prefs.getLong(KEY_PENDING_CALL_TS, 0L)
        prefs.edit().remove(KEY_PENDING_CALL_JSON).remove(KEY_PENDING_CALL_TS).apply()

        // 60 seconds expiration limit
        if (System.currentTimeMillis() - ts > 60000L) {
            return null
        }
        return try {
            val json = JSONObject(jsonStr)
            val out = mutableMapOf<String, String>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // optString turns any non-string JSON value into its string form, so the result is
                // always a String map.
                out[key] = json.optString(key, "")
            }
            out
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Draws a circle filling the square bitmap with a diagonal gradient, then centres the first
     * non-space character of the name in upper case. A blank name falls back to "C".
     */
    fun createMonogramBitmap(name: String, sizePx: Int = 128): Bitmap {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, sizePx.toFloat(), sizePx.toFloat(),
                Color.parseColor("#FF2D87"), Color.parseColor("#8B5CF6"), Shader.TileMode.CLAMP
            )
        }
        canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, circlePaint)
        
        val initial = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "C"
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = sizePx * 0.46f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val fontMetrics = textPaint.fontMetrics
        // Ascent is negative and descent positive, so half their sum is how far the glyph centre
        // sits above the baseline. With ascent -50 and descent 14, the offset is -18, and in a 128
        // px bitmap the baseline lands at 64 + 18 = 82.
        val textOffset = (fontMetrics.ascent + fontMetrics.descent) / 2f
        canvas.drawText(initial, sizePx / 2f, sizePx / 2f - textOffset, textPaint)
        
        return bitmap
    }

    /**
     * Blocking network I/O, which Android rejects on the main thread. showIncomingCallNotification
     * therefore calls it from its own thread. Empty values and "assets/" paths return null. Paths
     * starting with "/" are appended to getApiBaseUrl. Any other value without an http or https
     * scheme returns null.
     */
    fun loadCircularAvatarBitmap(context: Context, avatarUrl: String, sizePx: Int = 128): Bitmap? {
        val trimmed = avatarUrl.trim()
        if (trimmed.isEmpty() || trimmed.startsWith("assets/")) return null

        val urlToLoad = when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            trimmed.startsWith("/") -> "${getApiBaseUrl(context)}$trimmed"
            else -> return null
        }

        return try {
            val url = URL(urlToLoad)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                // Connect and read are each capped at 2.5 seconds, which bounds how long a slow
                // server can delay the photo refresh.
                connectTimeout = 2500
                readTimeout = 2500
                instanceFollowRedirects = true
            }
            // Reading responseCode performs the request. Any status outside 2xx ends with null,
            // and the monogram stays in place.
            if (connection.responseCode !in 200..299) {
                connection.disconnect()
                return null
            }
            // decodeStream yields null for data that is not an image. The use block closes the
            // stream in every case.
            val rawBitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) } ?: run {
                connection.disconnect()
                return null
            }
            connection.disconnect()

            val circularBitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(circularBitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = BitmapShader(rawBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
            
            // Center-crop the photo so it fills the circle
            val scale = Math.max(
                sizePx.toFloat() / rawBitmap.width,
                sizePx.toFloat() / rawBitmap.height
            )
            val dx = (sizePx - rawBitmap.width * scale) / 2f
            val dy = (sizePx - rawBitmap.height * scale) / 2f
            val matrix = Matrix().apply {
                setScale(scale, scale)
                postTranslate(dx, dy)
            }
            // paint.shader is the BitmapShader set just above, so the matrix maps the photo into
            // bitmap space before drawing.
            paint.shader.setLocalMatrix(matrix)
            
            canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, paint)
            // drawCircle has already copied the pixels into circularBitmap, so the source bitmap
            // is no longer needed.
            rawBitmap.recycle()
            circularBitmap
        } catch (e: Exception) {
            Log.w(TAG, "Avatar load skipped for $urlToLoad: ${e.message}")
            null
        }
    }

    /**
     * Order matters. Channels must exist before posting, the room id must be recorded before the
     * download thread starts so its check compares against this call, and sound starts before the
     * first post.
     */
    fun showIncomingCallNotification(
        context: Context,
        roomId: String,
        callerUserId: String,
        callerName: String,
        callerAvatar: String,
        callType: String,
        pricePerMinute: String
    ) {
        ensureChannels(context)
        wakeScreenBriefly(context)
        synchronized(this) { activeRingingRoomId = roomId }
        startInAppRingtone(context)

        // Post with a monogram avatar first
        val defaultAvatar = createMonogramBitmap(callerName)
        postIncomingCallNotification(
            context, roomId, callerUserId, callerName, callerAvatar, callType, pricePerMinute, defaultAvatar, isUpdate = false
        )

        // Download the real photo in a separate thread and update the notification if the call is still ringing
        if (callerAvatar.trim().isNotEmpty()) {
            val appContext = context.applicationContext
            Thread {
                val realBitmap = loadCircularAvatarBitmap(appContext, callerAvatar)
                // If cancelIncomingCall ran or a call for another room started meanwhile, the ids
                // differ and the refresh is dropped. For example, with room "a" ringing and then
                // cancelled, a photo arriving later finds "" and posts nothing.
                // The check and the repost hold the helper's lock, which the id's writers also
                // take, so a cancel can't slip between them and be overwritten by the repost.
                synchronized(this) {
                    if (realBitmap != null && activeRingingRoomId == roomId) {
                        postIncomingCallNotification(
                            appContext, roomId, callerUserId, callerName, callerAvatar, callType, pricePerMinute, realBitmap, isUpdate = true
                        )
                    }
                }
            }.start()
        }
    }

    /**
     * The ringing text for a call type: any callType containing "audio" is an audio call.
     */
    fun incomingCallTitle(callType: String): String =
        if (callType.contains("audio")) "Incoming Free Audio Call" else "Incoming Video Call"

    /**
     * Builds four PendingIntents and posts under the shared incoming-call id. isUpdate is paired
     * with Notification.FLAG_ONLY_ALERT_ONCE, so the first post alerts and the photo refresh
     * replaces it silently.
     */
    private fun postIncomingCallNotification(
        context: Context,
        roomId: String,
        callerUserId: String,
        callerName: String,
        callerAvatar: String,
        callType: String,
        pricePerMinute: String,
        avatarBitmap: Bitmap?,
        isUpdate: Boolean
    ) {
        // Any callType containing "audio" counts as audio. Everything else, including an empty
        // string, is treated as video.
        val isAudio = callType.contains("audio")
        val displayTitle = incomingCallTitle(callType)
        val callerTitle = callerName.ifBlank { "Lumora Caller" }

        // 1. Launch Intent for custom dialing UI.
        val activityIntent = Intent(context, IncomingCallActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP hands the intent to an existing top instance through
            // onNewIntent rather than stacking a second screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_ROOM_ID, roomId)
            putExtra(EXTRA_CALLER_USER_ID, callerUserId)
            putExtra(EXTRA_CALLER_NAME, callerTitle)
            putExtra(EXTRA_CALLER_AVATAR, callerAvatar)
            putExtra(EXTRA_CALL_TYPE, callType)
            putExtra(EXTRA_PRICE_PER_MINUTE, pricePerMinute)
        }

        // 2. Accept Intent -> triggers MainActivity
        val acceptIntent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_ACCEPT
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_CALL_ACTION, "accept")
            putExtra(EXTRA_ROOM_ID, roomId)
            putExtra(EXTRA_CALLER_USER_ID, callerUserId)
            putExtra(EXTRA_CALLER_NAME, callerTitle)
            putExtra(EXTRA_CALLER_AVATAR, callerAvatar)
            putExtra(EXTRA_CALL_TYPE, callType)
            putExtra(EXTRA_PRICE_PER_MINUTE, pricePerMinute)
        }

        // 3. Open Intent -> triggers MainActivity
        val openIntent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_OPEN
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_CALL_ACTION, "open")
            putExtra(EXTRA_ROOM_ID, roomId)
            putExtra(EXTRA_CALLER_USER_ID, callerUserId)
            putExtra(EXTRA_CALLER_NAME, callerTitle)
            putExtra(EXTRA_CALLER_AVATAR, callerAvatar)
            putExtra(EXTRA_CALL_TYPE, callType)
            putExtra(EXTRA_PRICE_PER_MINUTE, pricePerMinute)
        }

        // 4. Decline Intent -> triggers IncomingCallActionReceiver broadcast
        val declineIntent = Intent(context, IncomingCallActionReceiver::class.java).apply {
            action = ACTION_DECLINE
            putExtra(EXTRA_ROOM_ID, roomId)
            putExtra(EXTRA_CALLER_USER_ID, callerUserId)
            putExtra(EXTRA_CALLER_NAME, callerTitle)
            putExtra(EXTRA_CALL_TYPE, callType)
        }

        // Distinct request codes keep the four PendingIntents separate. FLAG_UPDATE_CURRENT
        // replaces the extras when a later call reuses the same code. Android 12 targets must
        // declare a mutability flag such as FLAG_IMMUTABLE.
        val activityPendingIntent = PendingIntent.getActivity(
            context, 1001, activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val acceptPendingIntent = PendingIntent.getActivity(
            context, 1002, acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val declinePendingIntent = PendingIntent.getBroadcast(
            context, 1003, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val openPendingIntent = PendingIntent.getActivity(
            context, 1004, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val iconCompat = if (avatarBitmap != null) {
            IconCompat.createWithBitmap(avatarBitmap)
        } else null

        // Caller shown by the call style: name, icon and importance
        val caller = Person.Builder()
            .setName(callerTitle)
            .setIcon(iconCompat)
            .setImportant(true)
            .build()

        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_INCOMING_CALLS)
        notificationBuilder.setSmallIcon(R.drawable.ic_call_notification)
        notificationBuilder.setContentTitle(callerTitle)
        notificationBuilder.setContentText(displayTitle)
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_CALL)
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notificationBuilder.setOngoing(true)
        notificationBuilder.setAutoCancel(false)
        notificationBuilder.setOnlyAlertOnce(isUpdate)
        notificationBuilder.setTimeoutAfter(43000L)
        // On Android O and later the channel's sound and vibration take precedence, so these
        // per-notification values only matter on older releases. setSound uses the default stream
        // with notification-sonification audio attributes.
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        notificationBuilder.setVibrate(longArrayOf(0, 1000, 600, 1000, 600))

        // Ensure full-screen triggers on sleep screens
        notificationBuilder.setContentIntent(openPendingIntent)
        notificationBuilder.setFullScreenIntent(activityPendingIntent, true)

        if (avatarBitmap != null) {
            notificationBuilder.setLargeIcon(avatarBitmap)
        }

        // Android 12 and later get the call-style layout with its own answer and decline buttons.
        // Older releases get the same two PendingIntents as plain actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Incoming call style without a hang-up intent; setIsVideo marks a video call
            val callStyle = NotificationCompat.CallStyle.forIncomingCall(caller, declinePendingIntent, acceptPendingIntent)
                .setIsVideo(!isAudio)
            notificationBuilder.setStyle(callStyle)
        } else {
            notificationBuilder.addAction(0, "Decline", declinePendingIntent)
            notificationBuilder.addAction(0, "Answer", acceptPendingIntent)
        }

        val notification = notificationBuilder.build().apply {
            // FLAG_INSISTENT repeats the notification sound until the notification is cancelled or
            // the shade is opened.
            flags = flags or Notification.FLAG_INSISTENT
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id means a second incoming call replaces the first call's notification rather
        // than adding another.
        notificationManager.notify(INCOMING_CALL_NOTIFICATION_ID, notification)
    }

    /**
     * Posts on the general channel under its own id, so it never replaces a ringing notification.
     * A callType of "audio_call" gives "Missed Audio Call", and a blank name gives "You missed a
     * call from a Lumora user".
     */
    fun showMissedCallNotification(
        context: Context,
        callerName: String,
        callType: String
    ) {
        ensureChannels(context)
        val isAudio = callType.contains("audio")
        val title = "Missed ${if (isAudio) "Audio" else "Video"} Call"
        val text = "You missed a call from ${callerName.ifBlank { "a Lumora user" }}"

        // No action or extras are set, so tapping it just opens MainActivity without any call
        // data.
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 1009 is kept apart from the incoming-call codes so the intents do not
        // overwrite each other.
        val openPendingIntent = PendingIntent.getActivity(
            context, 1009, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_GENERAL)
        notificationBuilder.setSmallIcon(R.drawable.ic_call_notification)
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(text)
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
        // Tapping the notification removes it.
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setContentIntent(openPendingIntent)
        val notification = notificationBuilder.build()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(MISSED_CALL_NOTIFICATION_ID, notification)
    }

    /**
     * Clears the room id first, so an avatar download that finishes afterwards does not repost the
     * notification. Each step swallows its own exceptions, so a failed cancel still stops the
     * ringtone and sends the dismiss broadcast.
     */
    fun cancelIncomingCall(context: Context) {
        synchronized(this) { activeRingingRoomId = "" }
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(INCOMING_CALL_NOTIFICATION_ID)
        } catch (_: Exception) { }
        stopInAppRingtone()
        try {
            // setPackage limits delivery to receivers inside this app.
            val dismissIntent = Intent(ACTION_DISMISS_UI).setPackage(context.packageName)
            context.sendBroadcast(dismissIntent)
        } catch (_: Exception) { }
    }

    /**
     * Stops any earlier ringing first, so repeated calls never stack players or vibrations. It
     * falls back from the ringtone URI to the notification URI.
     */
    fun startInAppRingtone(context: Context) {
        stopInAppRingtone()
        val appContext = context.applicationContext
        try {
            val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            
            // Primary: MediaPlayer loop ringer
            var player: MediaPlayer? = null
            try {
                player = MediaPlayer()
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                // When both default URIs are null, the !! throws and control moves to the Ringtone
                // fallback below. prepare() loads the sound synchronously on the calling thread.
                player.setDataSource(appContext, ringtoneUri!!)
                player.isLooping = true
                player.setVolume(1f, 1f)
                player.prepare()
                player.start()
                inAppMediaPlayer = player
            } catch (e: Exception) {
                Log.w(TAG, "MediaPlayer ringtone fallback to Ringtone: ${e.message}")
                player?.release()
                val ringtone = RingtoneManager.getRingtone(appContext, ringtoneUri)
                // Ringtone looping exists only from API 28. On older releases the fallback plays
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone?.isLooping = true
                }
                ringtone?.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                ringtone?.play()
                inAppRingtone = ringtone
            }
        } catch (e: Exception) {
            Log.w(TAG, "In-app ringtone warning: ${e.message}")
        }
        
        // Looping vibration
        try {
            inAppVibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            val pattern = longArrayOf(0, 1000, 800, 1000, 800)
            inAppVibrator?.let { vibrator ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Repeat index 0 loops the whole waveform until cancel. The pattern is no
                    // delay, 1000 on, 800 off, 1000 on, 800 off, a 3.6-second cycle.
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(pattern, 0)
                }
            }
        } catch (_: Exception) { }
    }

    /**
     * Each stop sits in its own try, so a failure in one still lets the others stop, and every
     * field is reset to null regardless. Calling it when nothing rings only resets the fields.
     */
    fun stopInAppRingtone() {
        try {
            inAppMediaPlayer?.stop()
            inAppMediaPlayer?.release()
        } catch (_: Exception) { }
        inAppMediaPlayer = null
        try {
            inAppRingtone?.stop()
        } catch (_: Exception) { }
        inAppRingtone = null
        try {
            inAppVibrator?.cancel()
        } catch (_: Exception) { }
        inAppVibrator = null
    }

    /**
     * ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit a little after
     * release. Acquiring with a timeout releases the lock automatically, so no release call
     * exists. Any failure, such as a missing WAKE_LOCK permission, is only logged.
     */
    fun wakeScreenBriefly(context: Context) {
        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            @Suppress("DEPRECATION")
            val wakeLock = powerManager.newWakeLock(
                android.os.PowerManager.FULL_WAKE_LOCK or
                android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP or
                android.os.PowerManager.ON_AFTER_RELEASE,
                "velvinex:incoming_call_wake"
            )
            wakeLock.acquire(15000L) // 15-second window
        } catch (e: Exception) {
            Log.w(TAG, "WakeLock skipped: ${e.message}")
        }
    }
}
