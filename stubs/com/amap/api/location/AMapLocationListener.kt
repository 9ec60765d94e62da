/* Stand-in for the AMap location SDK (a device): the callback that receives location reports. */
package com.amap.api.location

fun interface AMapLocationListener {
  fun onLocationChanged(location: AMapLocation?)
}
