/*
 * Stand-in for Flutter's platform-channel classes (BinaryMessenger, MethodCall, MethodChannel),
 * which no registry here serves. There is no Dart VM: the messenger lets a caller play the Dart
 * side, sending a method call to the handler set on a channel and reading its reply, and it
 * records each call that native code invokes toward Dart.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    /** Calls invoked toward Dart, oldest first, each with the name of its channel. */
    val callsToDart = mutableListOf<Pair<String, MethodCall>>()

    /** Delivers a call from the Dart side; an unhandled channel answers notImplemented. */
    fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(call, result)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.callsToDart += name to MethodCall(method, arguments)
    }
}
