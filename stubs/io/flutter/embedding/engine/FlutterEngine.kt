/*
 * Stand-in for the Flutter engine: a Dart executor whose messenger joins channel names to their
 * handlers, and a platform view registry. No Dart VM, no rendering.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

class FlutterEngine(val context: Context) {
  val dartExecutor = DartExecutor()
  val platformViewsController = PlatformViewsController()

  class DartExecutor {
    val binaryMessenger = BinaryMessenger()
  }

  class PlatformViewsController {
    val registry = PlatformViewRegistry()
  }
}
