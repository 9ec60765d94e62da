/* Stand-in for the AMap maps SDK (a renderer): where the map camera looks and how far it is zoomed. */
package com.amap.api.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float)
