/* Stand-in for the AMap maps SDK (a renderer): the map controller behind a MapView. It keeps the camera,
 * the added markers, the UI settings and the camera listener; nothing is drawn. */
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions

class AMap internal constructor() {
  interface OnCameraChangeListener {
    fun onCameraChange(position: CameraPosition?)

    fun onCameraChangeFinish(position: CameraPosition?)
  }

  val uiSettings: UiSettings = UiSettings()

  /** The current camera; a fresh map looks at central Beijing at zoom 10. */
  var cameraPosition: CameraPosition = CameraPosition(LatLng(39.90923, 116.397428), 10f)
    private set

  private val markerList = ArrayList<Marker>()

  /** The markers added so far, oldest first. */
  val markers: List<Marker> get() = markerList.toList()

  var onCameraChangeListener: OnCameraChangeListener? = null
    private set

  fun setOnCameraChangeListener(listener: OnCameraChangeListener?) {
    onCameraChangeListener = listener
  }

  fun moveCamera(update: CameraUpdate) = changeCamera(update)

  /** Nothing is animated: the camera jumps and the move ends at once. */
  fun animateCamera(update: CameraUpdate) = changeCamera(update)

  fun addMarker(options: MarkerOptions): Marker {
    val marker = Marker(options)
    markerList.add(marker)
    return marker
  }

  private fun changeCamera(update: CameraUpdate) {
    cameraPosition = update.apply(cameraPosition)
    val listener = onCameraChangeListener ?: return
    listener.onCameraChange(cameraPosition)
    listener.onCameraChangeFinish(cameraPosition)
  }
}
