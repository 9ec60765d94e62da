/* Stand-in for the MapLibre Android SDK (a renderer): the map view, a FrameLayout holding only an
   ImageView tagged "attrView" (the attribution view). Lifecycle under minified names:
   A onCreate(Bundle), E onStart, D onResume, C onPause, F onStop, B onDestroy; state keeps the
   last step. getMapAsync calls back on the main looper; a destroyed view does not. */
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView

class MapView(context: Context, val options: MapLibreMapOptions) : FrameLayout(context) {
  private val handler = Handler(Looper.getMainLooper())

  /** The one map of this view, the same object getMapAsync hands out. */
  val map: MapLibreMap = MapLibreMap(this)

  /** The last lifecycle step: "new", "created", "started", "resumed", "paused", "stopped" or "destroyed". */
  var state: String = "new"
    private set
  var destroyCount: Int = 0
    private set

  val isDestroyed: Boolean get() = destroyCount > 0

  init {
    addView(ImageView(context).apply { tag = "attrView" })
  }

  fun A(savedInstanceState: Bundle?) {
    state = "created"
  }

  fun E() {
    state = "started"
  }

  fun D() {
    state = "resumed"
  }

  fun C() {
    state = "paused"
  }

  fun F() {
    state = "stopped"
  }

  fun B() {
    destroyCount += 1
    state = "destroyed"
  }

  fun getMapAsync(callback: OnMapReadyCallback) {
    handler.post {
      if (!isDestroyed) callback.onMapReady(map)
    }
  }
}
