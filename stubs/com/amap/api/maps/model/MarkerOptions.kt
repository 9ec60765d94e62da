/* Stand-in for the AMap maps SDK (a renderer): the description of a marker to add to a map. */
package com.amap.api.maps.model

class MarkerOptions {
  var position: LatLng? = null
    private set
  var title: String? = null
    private set

  fun position(latLng: LatLng?): MarkerOptions {
    position = latLng
    return this
  }

  fun title(text: String?): MarkerOptions {
    title = text
    return this
  }
}
