/*
 * Launches MainActivity through Robolectric with launcher, notification and plain intents. It
 * calls the channel methods with dart, reads each reply from value, and inspects the notifications
 * and OngoingCallForegroundService state that follow. Together the tests cover storing and
 * consuming call actions, starting and stopping the ongoing call, and delivering Hang Up to Dart
 * only while an engine is attached.
 */
package com.velvinex.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.os.PowerManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Launch and call actions, the channel, the ongoing-call service and the hang-up dispatch. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    /**
     * setup() runs onCreate, which stores any call_action, and configures the Flutter engine that
     * registers the channel.
     */
    private fun launch(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun launcherStartsMainActivity() {
        // The launcher intent comes from the manifest; the cast to MainActivity fails the test if
        // it names another class.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as MainActivity
        // A launch without call_action leaves no pending action, and an unknown method is answered
        // notImplemented.
        assertNull(activity.dart("consumePendingCallAction").value)
        assertEquals("notImplemented", activity.dart("noSuchMethod").value)
    }

    @Test
    fun answerFromNotificationStoresTheCallOnceAndStopsRinging() {
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
        IncomingCallNotificationHelper.showIncomingCallNotification(app, "room-1", "u-9", "Ana", "", "video", "60")
        val answer = shadowOf(notifications).getNotification(99001)!!.extras
            .getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!
        answer.send()
        // The Answer intent's started activity is captured and launched like a real tap.
        val activity = launch(shadowOf(app).nextStartedActivity).get()

        // The accept action cancels the ringing notification.
        assertNull(shadowOf(notifications).getNotification(99001))
        val pending = activity.dart("consumePendingCallAction").value as Map<*, *>
        assertEquals("accept", pending["action"])
        assertEquals("room-1", pending["roomId"])
        assertEquals("Ana", pending["callerName"])
        // Consuming clears the action, so a second read returns null.
        assertNull(activity.dart("consumePendingCallAction").value)
    }

    @Test
    fun pendingActionOlderThanSixtySecondsIsDropped() {
        val intent = Intent(app, MainActivity::class.java).putExtra("call_action", "open").putExtra("roomId", "room-1")
        val activity = launch(intent).get()
        // Ages the stored action past the window, as 61 s of waiting would.
        app.getSharedPreferences("velvinex_native_call_prefs", 0).edit()
            .putLong("pending_call_ts", System.currentTimeMillis() - 61_000).commit()
        // The stored timestamp is more than 60 s old, so nothing is returned.
        assertNull(activity.dart("consumePendingCallAction").value)
    }

    @Test
    fun ongoingCallStartsAndStopsOverTheChannel() {
        val activity = launch(Intent(app, MainActivity::class.java)).get()
        // startTimeMs is sent as a Long; number() accepts any Number and converts it with
        // toLong().
        activity.dart("startOngoingCall", mapOf("roomId" to "room-7", "callerName" to "Ana", "callType" to "audio", "startTimeMs" to 5000L))
        runStartedOngoingService()

        val ongoing = shadowOf(notifications).getNotification(99003)!!
        // The notification's when is the call's start time, so the chronometer counts from 5000.
        assertEquals(5000L, ongoing.`when`)
        assertTrue(ongoing.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        assertTrue(ongoing.actions.any { it.title == "Hang Up" })
        // A tap on the notification returns to the call with ACTION_RETURN_TO_CALL and the roomId.
        val tap = shadowOf(ongoing.contentIntent).savedIntent
        assertEquals(IncomingCallNotificationHelper.ACTION_RETURN_TO_CALL, tap.action)
        assertEquals("room-7", tap.getStringExtra("roomId"))

        activity.dart("stopOngoingCall")
        assertNull(shadowOf(notifications).getNotification(99003))
        assertFalse(OngoingCallForegroundService.isRunning)
    }

    @Test
    fun restartKeepsTheStartTimeOfTheSameRoomOnly() {
        val activity = launch(Intent(app, MainActivity::class.java)).get()
        // An Int start time goes through the same toLong() conversion.
        activity.dart("startOngoingCall", mapOf("roomId" to "room-7", "startTimeMs" to 5000))
        runStartedOngoingService()
        // Without startTimeMs, MainActivity passes 0; for the same room the service keeps 5000.
        activity.dart("startOngoingCall", mapOf("roomId" to "room-7"))
        runStartedOngoingService()
        assertEquals(5000L, OngoingCallForegroundService.callStartTimeMs)
        // A different room does not keep the earlier start time.
        activity.dart("startOngoingCall", mapOf("roomId" to "room-8"))
        runStartedOngoingService()
        assertNotEquals(5000L, OngoingCallForegroundService.callStartTimeMs)
    }

    @Test
    fun hangUpStopsTheCallAndReachesDartOnlyWhileAttached() {
        val controller = launch(Intent(app, MainActivity::class.java))
        controller.get().dart("startOngoingCall", mapOf("roomId" to "room-7", "callerName" to "Ana"))
        runStartedOngoingService()
        val hangUp = shadowOf(notifications).getNotification(99003)!!.extras
            .getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)!!
        hangUp.send()
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(shadowOf(notifications).getNotification(99003))
        assertFalse(OngoingCallForegroundService.isRunning)
        // Exactly one call reached Dart over the engine's messenger, on the native-call channel.
        val (channel, call) = controller.get().flutterEngine!!.dartExecutor.binaryMessenger.callsToDart.single()
        assertEquals(MainActivity.CHANNEL to "hangupFromNotification", channel to call.method)
        assertEquals("room-7", call.argument<String>("roomId"))

        // onDestroy clears attachedChannel, so a later hang-up has no Dart to reach and returns
        // false.
        controller.pause().stop().destroy()
        assertFalse(MainActivity.dispatchHangupFromNotification("room-7"))
    }
}
