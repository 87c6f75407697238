/*
 * Stand-in for the Flutter Android embedding's DartExecutor: it holds the engine's binary messenger.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
