/* Stand-in for the MapLibre Android SDK (a renderer): builds camera updates. */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

object CameraUpdateFactory {
  @JvmStatic
  fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = CameraUpdate(latLng, zoom)
}
