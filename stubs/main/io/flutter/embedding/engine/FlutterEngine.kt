/*
 * Stand-in for the Flutter Android embedding's FlutterEngine: only the Dart executor, whose
 * binary messenger carries the method channels between native code and the Dart side.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
