/* Stand-in for the MapLibre Android SDK (a renderer): the callback getMapAsync runs with the map. */
package org.maplibre.android.maps

fun interface OnMapReadyCallback {
  fun onMapReady(map: MapLibreMap)
}
