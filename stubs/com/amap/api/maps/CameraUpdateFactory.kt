/* Stand-in for the AMap maps SDK (a renderer): camera moves, built by CameraUpdateFactory. */
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng

/** A change to apply to a map's camera. */
class CameraUpdate internal constructor(internal val apply: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
  @JvmStatic
  fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate =
    CameraUpdate { CameraPosition(latLng, zoom) }
}
