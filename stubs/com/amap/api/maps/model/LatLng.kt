/* Stand-in for the AMap maps SDK (a renderer): a geographic coordinate in degrees. */
package com.amap.api.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
