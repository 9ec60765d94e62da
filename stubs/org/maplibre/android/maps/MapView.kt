/* Stand-in for the MapLibre Android SDK (a renderer): the map view, a FrameLayout holding only an
   ImageView tagged "attrView" (the attribution view). Lifecycle under minified names:
   A onCreate(Bundle), E onStart, D onResume, C onPause, F onStop, B onDestroy. Each records the
   state and a counter. getMapAsync calls back on the main looper; a destroyed view does not. */
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView

class MapView(context: Context, val options: MapLibreMapOptions) : FrameLayout(context) {
  private val handler = Handler(Looper.getMainLooper())

  /** The attribution view, found by the tag "attrView". */
  val attributionView: ImageView = ImageView(context).apply { tag = "attrView" }

  /** The one map of this view, the same object getMapAsync hands out. */
  val map: MapLibreMap = MapLibreMap(this)

  /**
   * The last lifecycle step: "new", "created", "started", "resumed", "paused", "stopped" or
   * "destroyed".
   */
  var state: String = "new"
    private set

  var createCount: Int = 0
    private set
  var startCount: Int = 0
    private set
  var resumeCount: Int = 0
    private set
  var pauseCount: Int = 0
    private set
  var stopCount: Int = 0
    private set
  var destroyCount: Int = 0
    private set

  /** The Bundle passed to A (onCreate). */
  var savedInstanceState: Bundle? = null
    private set

  /** Every lifecycle step in call order, e.g. [created, started, resumed, paused, ...]. */
  val lifecycle: List<String> get() = steps.toList()
  private val steps = ArrayList<String>()

  /** How many times getMapAsync ran, and how many of its callbacks were delivered. */
  var getMapAsyncCount: Int = 0
    private set
  var mapReadyCount: Int = 0
    private set

  val isDestroyed: Boolean get() = destroyCount > 0

  init {
    addView(attributionView)
  }

  private fun record(step: String) {
    state = step
    steps.add(step)
  }

  /** onCreate. */
  fun A(savedInstanceState: Bundle?) {
    this.savedInstanceState = savedInstanceState
    createCount += 1
    record("created")
  }

  /** onStart. */
  fun E() {
    startCount += 1
    record("started")
  }

  /** onResume. */
  fun D() {
    resumeCount += 1
    record("resumed")
  }

  /** onPause. */
  fun C() {
    pauseCount += 1
    record("paused")
  }

  /** onStop. */
  fun F() {
    stopCount += 1
    record("stopped")
  }

  /** onDestroy. */
  fun B() {
    destroyCount += 1
    record("destroyed")
  }

  fun getMapAsync(callback: OnMapReadyCallback) {
    getMapAsyncCount += 1
    if (isDestroyed) return
    handler.post {
      if (!isDestroyed) {
        mapReadyCount += 1
        callback.onMapReady(map)
      }
    }
  }
}
