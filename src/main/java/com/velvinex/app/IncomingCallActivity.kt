/*
 * The full-screen incoming-call screen that the ringing notification's full-screen intent opens.
 * It shows over the lock screen, turns the screen on and shows the caller and call type from the
 * intent's extras. Accept opens MainActivity as the notification's Answer does, and Decline
 * broadcasts to IncomingCallActionReceiver as the notification's Decline does. While shown it
 * closes itself on the dismiss broadcast that cancelIncomingCall sends, and a new call's intent
 * (single top) replaces the call on screen.
 */
package com.velvinex.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

class IncomingCallActivity : Activity() {
    private val dismissReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        setContentView(R.layout.activity_incoming_call)
        findViewById<Button>(R.id.accept_button)?.setOnClickListener { accept() }
        findViewById<Button>(R.id.decline_button)?.setOnClickListener { decline() }
        showCall()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showCall()
    }

    override fun onStart() {
        super.onStart()
        ContextCompat.registerReceiver(
            this, dismissReceiver, IntentFilter(IncomingCallNotificationHelper.ACTION_DISMISS_UI),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStop() {
        unregisterReceiver(dismissReceiver)
        super.onStop()
    }

    /** Shows the call type in the notification's own words. */
    private fun showCall() {
        val callType = intent.getStringExtra(IncomingCallNotificationHelper.EXTRA_CALL_TYPE).orEmpty()
        findViewById<TextView>(R.id.caller_name)?.text = intent.getStringExtra(IncomingCallNotificationHelper.EXTRA_CALLER_NAME)
        findViewById<TextView>(R.id.call_type)?.text = IncomingCallNotificationHelper.incomingCallTitle(callType)
    }

    private fun accept() {
        startActivity(Intent(this, MainActivity::class.java).putExtras(intent).apply {
            action = IncomingCallNotificationHelper.ACTION_ACCEPT
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(IncomingCallNotificationHelper.EXTRA_CALL_ACTION, "accept")
        })
        finish()
    }

    private fun decline() {
        sendBroadcast(
            Intent(this, IncomingCallActionReceiver::class.java)
                .setAction(IncomingCallNotificationHelper.ACTION_DECLINE)
                .putExtras(intent)
        )
        finish()
    }
}
