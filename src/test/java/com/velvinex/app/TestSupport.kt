package com.velvinex.app

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Plays Dart on MainActivity's channel: sends [method] and returns the reply ("unanswered" if none yet). */
fun MainActivity.dart(method: String, args: Any? = null): Reply =
    Reply().also { flutterEngine!!.dartExecutor.binaryMessenger.callFromDart(MainActivity.CHANNEL, MethodCall(method, args), it) }

class Reply : MethodChannel.Result {
    @Volatile var value: Any? = "unanswered"
    override fun success(result: Any?) { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode" }
    override fun notImplemented() { value = "notImplemented" }
}
