/* Stand-in for the MapLibre Android SDK (a renderer): a camera change, built by
   CameraUpdateFactory, holding the target and zoom to go to. */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraUpdate(val target: LatLng, val zoom: Double)
