/* Stand-in for the MapLibre Android SDK (a renderer): the map of one MapView. It keeps the camera,
   markers, UI settings, style URL and camera-idle listeners in memory; nothing is drawn or fetched.
   Minified members: p() UI settings, h() camera position, u move camera, d animate camera,
   a add marker, b add camera-idle listener. */
package org.maplibre.android.maps

import android.os.Handler
import android.os.Looper
import org.maplibre.android.annotations.BaseMarkerOptions
import org.maplibre.android.annotations.Marker
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate

class MapLibreMap internal constructor(private val mapView: MapView) {
  fun interface OnCameraIdleListener {
    fun onCameraIdle()
  }

  private val handler = Handler(Looper.getMainLooper())
  private val uiSettings = UiSettings()
  private val markerList = ArrayList<Marker>()
  private val idleListenerList = ArrayList<OnCameraIdleListener>()
  private val cameraUpdateList = ArrayList<CameraUpdate>()

  /** The current camera; its target is null until a camera update arrives. */
  var cameraPosition: CameraPosition = CameraPosition(null, 0.0)
    private set

  /** The URL last passed to setStyle (kept, never fetched), or null. */
  var styleUrl: String? = null
    private set

  /** How many times setStyle ran, and how many of its callbacks were delivered. */
  var setStyleCount: Int = 0
    private set
  var styleLoadedCount: Int = 0
    private set

  /** How many camera changes came through u (move) and d (animate). */
  var moveCameraCount: Int = 0
    private set
  var animateCameraCount: Int = 0
    private set

  /** Markers added through a(...), in order. */
  val markers: List<Marker> get() = markerList.toList()

  /** Camera-idle listeners added through b(...). */
  val cameraIdleListeners: List<OnCameraIdleListener> get() = idleListenerList.toList()

  /** Every camera update applied through u or d, in order. */
  val cameraUpdates: List<CameraUpdate> get() = cameraUpdateList.toList()

  /** The UI settings, same object as p(). */
  val settings: UiSettings get() = uiSettings

  fun p(): UiSettings = uiSettings

  fun h(): CameraPosition = cameraPosition

  /** Keeps the URL and calls back on the main looper, unless the MapView is destroyed by then. */
  fun setStyle(url: String, callback: Style.OnStyleLoaded) {
    setStyleCount += 1
    styleUrl = url
    if (mapView.isDestroyed) return
    val style = Style(url)
    handler.post {
      if (!mapView.isDestroyed) {
        styleLoadedCount += 1
        callback.onStyleLoaded(style)
      }
    }
  }

  /** Move camera. */
  fun u(update: CameraUpdate) {
    moveCameraCount += 1
    applyCamera(update)
  }

  /** Animate camera; the stand-in jumps at once, like u. */
  fun d(update: CameraUpdate) {
    animateCameraCount += 1
    applyCamera(update)
  }

  /** Add marker. */
  fun a(options: BaseMarkerOptions): Marker {
    val marker = Marker(options.position, options.title)
    markerList.add(marker)
    return marker
  }

  /** Add camera-idle listener. */
  fun b(listener: OnCameraIdleListener) {
    idleListenerList.add(listener)
  }

  /**
   * Runs every camera-idle listener now, as after a user gesture settles. Does nothing once the
   * MapView is destroyed.
   */
  fun fireCameraIdle() {
    if (mapView.isDestroyed) return
    for (listener in idleListenerList.toList()) {
      listener.onCameraIdle()
    }
  }

  /** Sets the camera as a gesture would, then runs the idle listeners; for tests. */
  fun simulateCameraMove(update: CameraUpdate) {
    applyCamera(update)
  }

  private fun applyCamera(update: CameraUpdate) {
    cameraUpdateList.add(update)
    cameraPosition = CameraPosition(update.target, update.zoom)
    fireCameraIdle()
  }
}
