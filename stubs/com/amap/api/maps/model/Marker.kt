/* Stand-in for the AMap maps SDK (a renderer): a marker placed on a map. */
package com.amap.api.maps.model

class Marker(options: MarkerOptions) {
  val position: LatLng? = options.position
  val title: String? = options.title
}
