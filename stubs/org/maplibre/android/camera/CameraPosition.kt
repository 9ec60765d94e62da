/* Stand-in for the MapLibre Android SDK (a renderer): a camera position, a target (null until a
   camera update sets one) and a zoom. */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition(@JvmField val target: LatLng?, @JvmField val zoom: Double)
