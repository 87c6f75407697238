/*
 * Sends call pushes two ways, through fcmPush with key-value pairs and as a raw c2dm RECEIVE
 * broadcast to the app's own package, and then inspects the posted notifications. The ringing
 * notification is read from id 99001 and the missed-call notice from 99002. Most tests turn the
 * screen off first, because a push that arrives while the app is in the foreground posts nothing.
 */
package com.velvinex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.os.VibratorManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** Call pushes through the FCM service and the raw c2dm broadcast. */
@RunWith(RobolectricTestRunner::class)
class CallPushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    private fun ringing(): Notification? = shadowOf(notifications).getNotification(99001)

    /**
     * Turning the screen off is how these tests make a push count as arriving in the background.
     */
    private fun inBackground() = shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)

    /**
     * setPackage aims the broadcast at the app's own receiver; idling the main looper runs it
     * before the caller asserts.
     */
    private fun c2dm(extras: Bundle) {
        app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName).putExtras(extras))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The timestamp defaults to now, so the push is fresh; ts lets a test make it older. The
     * callType "audio_call" shows as "Free Audio Call" in the ringing text.
     */
    private fun call(type: String = "incoming_call", ts: Long = System.currentTimeMillis()) = arrayOf(
        "type" to type, "roomId" to "room-1", "callerName" to "Ana", "callType" to "audio_call", "timestamp" to "$ts"
    )

    /**
     * Checks the incoming-calls channel, the caller as title, the CallStyle template, a
     * full-screen intent that opens IncomingCallActivity and a tap intent with ACTION_OPEN.
     */
    private fun assertRingingFromAna(text: String) {
        val n = ringing()!!
        assertEquals(IncomingCallNotificationHelper.CHANNEL_INCOMING_CALLS, n.channelId)
        assertEquals("Ana", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("android.app.Notification\$CallStyle", n.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component!!.className)
        assertEquals(IncomingCallNotificationHelper.ACTION_OPEN, shadowOf(n.contentIntent).savedIntent.action)
    }

    @Test
    fun fcmIncomingCallRingsAndCancelLeavesMissedCall() {
        inBackground()
        fcmPush(*call())
        assertRingingFromAna("Incoming Free Audio Call")
        // A wake lock is held and the default vibrator runs while the call rings.
        assertEquals(true, ShadowPowerManager.getLatestWakeLock()?.isHeld)
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        assertTrue(vibrator.isVibrating)

        // A cancel clears the ringing notification, stops the vibration and posts the missed-call
        // notice.
        fcmPush(*call("call_cancelled"))
        assertNull(ringing())
        assertFalse(vibrator.isVibrating)
        val missed = shadowOf(notifications).getNotification(99002)!!
        assertEquals("Missed Audio Call", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("You missed a call from Ana", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(missed.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun rawBroadcastReadsGcmNotificationKeysAndEndPostsNoMissedCall() {
        inBackground()
        // The raw broadcast carries the caller name and call type under keys prefixed with
        // gcm.notification., and they are still read.
        c2dm(Bundle().apply {
            putString("type", "incoming_call"); putString("roomId", "room-1")
            putString("gcm.notification.callerName", "Ana"); putString("gcm.notification.callType", "video")
        })
        assertRingingFromAna("Incoming Video Call")

        // call_ended clears ringing like call_cancelled does, but posts no missed-call notice.
        c2dm(Bundle().apply { putString("type", "call_ended"); putString("roomId", "room-1") })
        assertNull(ringing())
        assertNull(shadowOf(notifications).getNotification(99002))
    }

    @Test
    fun staleForegroundOrIncompletePushesPostNothing() {
        fcmPush(*call()) // Robolectric's app starts in the foreground
        inBackground()
        // A timestamp three minutes old is too stale to ring.
        fcmPush(*call(ts = System.currentTimeMillis() - 3 * 60 * 1000))
        // A push with no roomId, a push with no type, and a raw broadcast with only a type all
        // post nothing.
        fcmPush(*call().filter { it.first != "roomId" }.toTypedArray())
        fcmPush(*call().filter { it.first != "type" }.toTypedArray())
        c2dm(Bundle().apply { putString("type", "incoming_call") })
        assertEquals(0, notifications.activeNotifications.size)
    }

    @Test
    fun cancelInForegroundStopsRingingWithoutMissedCall() {
        inBackground()
        fcmPush(*call())
        // With the screen back on, the cancel stops the ringing and posts no missed-call notice,
        // so no notification is left.
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(true)
        fcmPush(*call("call_cancelled"))
        assertEquals(0, notifications.activeNotifications.size)
    }
}
