/* Stand-in for the AMap search SDK: the result codes search callbacks report. */
package com.amap.api.services.core

class AMapException(message: String?, val errorCode: Int) : Exception(message) {
  companion object {
    const val CODE_AMAP_SUCCESS = 1000
    /** The query itself is unusable: no point, coordinates out of range, a bad radius or page, no keyword. */
    const val CODE_AMAP_INVALID_PARAMETER = 1901
    /** The places file (system property amap.places) is missing or unreadable. */
    const val CODE_AMAP_PLACES_UNAVAILABLE = 1902
  }
}
