/* Stand-in for the MapLibre Android SDK (a renderer): a marker added to the map, with the position
   and title taken from its options. */
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

class Marker(val position: LatLng?, val title: String?)
