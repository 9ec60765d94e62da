/* Stand-in for the MapLibre Android SDK (a renderer): the supertype of marker options. d(LatLng)
   sets the position and f(String) the title; both return the options, which the map's add-marker
   call takes. */
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

abstract class BaseMarkerOptions {
  var position: LatLng? = null
    private set
  var title: String? = null
    private set

  fun d(position: LatLng): BaseMarkerOptions {
    this.position = position
    return this
  }

  fun f(title: String): BaseMarkerOptions {
    this.title = title
    return this
  }
}
