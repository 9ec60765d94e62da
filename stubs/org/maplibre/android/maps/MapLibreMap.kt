/* Stand-in for the MapLibre Android SDK (a renderer): the map of one MapView. It keeps the camera,
   markers, UI settings, style URL and camera-idle listeners in memory; nothing is drawn or fetched.
   Minified members: p() UI settings, h() camera position, u move camera, d animate camera,
   a add marker, b add camera-idle listener. A camera change calls the idle listeners. */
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
  private val idleListeners = ArrayList<OnCameraIdleListener>()
  val markers = ArrayList<Marker>()

  /** The current camera; its target is null until a camera update arrives. */
  var cameraPosition: CameraPosition = CameraPosition(null, 0.0)
    private set

  /** The URL last passed to setStyle (kept, never fetched). */
  var styleUrl: String? = null
    private set

  fun p(): UiSettings = uiSettings

  fun h(): CameraPosition = cameraPosition

  /** Keeps the URL and calls back on the main looper, unless the MapView is destroyed by then. */
  fun setStyle(url: String, callback: Style.OnStyleLoaded) {
    styleUrl = url
    handler.post {
      if (!mapView.isDestroyed) callback.onStyleLoaded(Style(url))
    }
  }

  /** Move camera. */
  fun u(update: CameraUpdate) = applyCamera(update)

  /** Animate camera; the stand-in jumps at once, like u. */
  fun d(update: CameraUpdate) = applyCamera(update)

  /** Add marker. */
  fun a(options: BaseMarkerOptions): Marker = Marker(options.position, options.title).also { markers.add(it) }

  /** Add camera-idle listener. */
  fun b(listener: OnCameraIdleListener) {
    idleListeners.add(listener)
  }

  private fun applyCamera(update: CameraUpdate) {
    cameraPosition = CameraPosition(update.target, update.zoom)
    if (!mapView.isDestroyed) idleListeners.toList().forEach { it.onCameraIdle() }
  }
}
