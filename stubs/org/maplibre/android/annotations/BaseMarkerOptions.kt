/* Stand-in for the MapLibre Android SDK (a renderer): the supertype of marker options. d(LatLng)
   sets the position and f(String) the title; both return this supertype, as the SDK does, so the
   caller casts back to its own options class (j6.h_2). */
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
