/* Stand-in for the AMap location SDK (a device): one location report, a fix or a failure. */
package com.amap.api.location

class AMapLocation(
  val latitude: Double,
  val longitude: Double,
  val accuracy: Float,
  val locationType: Int,
  val errorCode: Int,
  val errorInfo: String,
  val locationDetail: String,
) {
  companion object {
    const val LOCATION_SUCCESS = 0
    /** The request ran past the option's HTTP timeout. */
    const val ERROR_CODE_TIMEOUT = 4
    /** No position could be had (here: the amap.location property is unset or unparsable). */
    const val ERROR_CODE_FAILURE_LOCATION = 6
    const val LOCATION_TYPE_GPS = 1
  }
}
