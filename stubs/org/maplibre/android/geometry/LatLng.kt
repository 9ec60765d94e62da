/* Stand-in for the MapLibre Android SDK (a renderer): a latitude/longitude pair; a() is the
   latitude and b() the longitude. */
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double) {
  fun a(): Double = latitude

  fun b(): Double = longitude
}
