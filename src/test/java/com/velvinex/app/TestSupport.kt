package com.velvinex.app

import com.google.firebase.messaging.RemoteMessage

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays Dart on MainActivity's channel: sends [method] and returns the reply ("unanswered" if none yet). */
fun MainActivity.dart(method: String, args: Any? = null): Reply =
    Reply().also { flutterEngine!!.dartExecutor.binaryMessenger.callFromDart(MainActivity.CHANNEL, MethodCall(method, args), it) }

class Reply : MethodChannel.Result {
    @Volatile var value: Any? = "unanswered"
    override fun success(result: Any?) { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode" }
    override fun notImplemented() { value = "notImplemented" }
}

/** Delivers an FCM data message to the app's messaging service, as the FCM SDK does. */
fun fcmPush(vararg data: Pair<String, String>) =
    Robolectric.buildService(VelviNexFirebaseMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())

/** Runs the service that OngoingCallForegroundService.start asked for, as the system would. */
fun runStartedOngoingService() {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    Robolectric.buildService(OngoingCallForegroundService::class.java, intent).create().startCommand(0, 1)
}
