/*
 * Stand-in for the Flutter engine's FlutterActivity (the host program is not served by any
 * registry here). It makes a FlutterEngine in onCreate, hands it to configureFlutterEngine and
 * hands it to cleanUpFlutterEngine in onDestroy. No Dart code runs: the Dart side is whoever
 * drives the engine's messenger (tests, the start example).
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  var flutterEngine: FlutterEngine? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val engine = FlutterEngine(this)
    flutterEngine = engine
    configureFlutterEngine(engine)
  }

  override fun onDestroy() {
    flutterEngine?.let { cleanUpFlutterEngine(it) }
    flutterEngine = null
    super.onDestroy()
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

  open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}
}
