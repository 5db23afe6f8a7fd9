// Stand-in for the Flutter engine, which no registry here serves: it hands out the messenger that the
// channels share.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
  val binaryMessenger = BinaryMessenger()
}
