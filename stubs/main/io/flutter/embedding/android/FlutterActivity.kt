/*
 * Stand-in for the Flutter Android embedding's FlutterActivity, which no registry here serves.
 * onCreate makes a FlutterEngine and hands it to configureFlutterEngine, whose default registers
 * the app's plugins as Flutter's generated registrant would: here the flutter_webrtc stand-in.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        if (FlutterWebRTCPlugin.sharedSingleton == null) FlutterWebRTCPlugin()
    }
}
