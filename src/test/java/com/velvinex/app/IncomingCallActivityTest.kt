/*
 * Every test first pushes a call with the screen off. It then builds IncomingCallActivity from the
 * full-screen intent of the ringing notification and checks what the screen shows and what its
 * buttons and later pushes do.
 */
package com.velvinex.app

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The full-screen incoming-call screen, opened from a pushed call's full-screen intent. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    /**
     * The roomId is made from the name, so the default call's room is "room-Ana".
     */
    private fun push(type: String, name: String = "Ana", callType: String = "video") = fcmPush(
        "type" to type, "roomId" to "room-$name", "callerName" to name, "callType" to callType,
        "timestamp" to "${System.currentTimeMillis()}"
    )

    private fun fullScreenIntent(): Intent =
        shadowOf(shadowOf(notifications).getNotification(99001)!!.fullScreenIntent).savedIntent

    /**
     * setup() runs create, start and resume, so the dismiss receiver that is registered in onStart
     * is live.
     */
    private fun openScreen() = Robolectric.buildActivity(IncomingCallActivity::class.java, fullScreenIntent()).setup()

    private fun IncomingCallActivity.shown(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Before
    fun ringInBackground() {
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
        push("incoming_call")
    }

    @Test
    fun screenShowsTheCallAndAcceptOpensTheAnsweredCall() {
        val screen = openScreen().get()
        assertEquals("Ana", screen.shown(R.id.caller_name))
        assertEquals("Incoming Video Call", screen.shown(R.id.call_type))

        // Accept finishes the screen and starts MainActivity with ACTION_ACCEPT, call_action
        // "accept" and the call's extras copied over.
        screen.findViewById<TextView>(R.id.accept_button)!!.performClick()
        assertTrue(screen.isFinishing)
        val accept = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, accept.component!!.className)
        assertEquals(IncomingCallNotificationHelper.ACTION_ACCEPT, accept.action)
        assertEquals("accept", accept.getStringExtra("call_action"))
        assertEquals("room-Ana", accept.getStringExtra("roomId"))
        // Launching MainActivity with that intent runs storeCallAction, whose accept branch
        // cancels the ringing notification.
        Robolectric.buildActivity(MainActivity::class.java, accept).setup()
        assertNull(shadowOf(notifications).getNotification(99001))
    }

    @Test
    fun declineReachesTheActionReceiverAndClearsRinging() {
        val screen = openScreen().get()
        screen.findViewById<TextView>(R.id.decline_button)!!.performClick()
        // The decline broadcast is delivered only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        assertNull(shadowOf(notifications).getNotification(99001))
    }

    @Test
    fun cancelPushClosesTheShownScreenOnly() {
        val shown = openScreen()
        // The second screen is stopped, so onStop has unregistered its dismiss receiver, and only
        // the started screen finishes on the cancel.
        val hidden = openScreen().pause().stop()
        push("call_cancelled")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown.get().isFinishing)
        assertFalse(hidden.get().isFinishing)
    }

    @Test
    fun newCallIntentReplacesTheShownCall() {
        val screen = openScreen()
        push("incoming_call", name = "Bo", callType = "audio_call")
        // Delivers the intent as a single-top relaunch would; onNewIntent calls setIntent before
        // showCall, so the new caller replaces the old one.
        screen.newIntent(fullScreenIntent())
        assertEquals("Bo", screen.get().shown(R.id.caller_name))
        assertEquals("Incoming Free Audio Call", screen.get().shown(R.id.call_type))
    }
}
