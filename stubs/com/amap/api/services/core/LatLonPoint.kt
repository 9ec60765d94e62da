/* Stand-in for the AMap search SDK: a coordinate in degrees. */
package com.amap.api.services.core

data class LatLonPoint(val latitude: Double, val longitude: Double)
