/* Stand-in for the AMap location SDK (a device): the request options a client reads. */
package com.amap.api.location

/**
 * Keeps location request options as fields with private setters, changed only through set methods
 * that return this same object for chaining; each default holds until set.
 */
class AMapLocationClientOption {
  enum class AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

  var locationMode: AMapLocationMode = AMapLocationMode.Hight_Accuracy
    private set
  var isOnceLocation: Boolean = false
    private set
  var isOnceLocationLatest: Boolean = false
    private set
  var isNeedAddress: Boolean = true
    private set
  var isMockEnable: Boolean = false
    private set
  var isLocationCacheEnable: Boolean = true
    private set
  var httpTimeOut: Long = 30_000L
    private set

  fun setLocationMode(mode: AMapLocationMode): AMapLocationClientOption = apply { locationMode = mode }

  fun setOnceLocation(once: Boolean): AMapLocationClientOption = apply { isOnceLocation = once }

  fun setOnceLocationLatest(latest: Boolean): AMapLocationClientOption = apply { isOnceLocationLatest = latest }

  fun setNeedAddress(need: Boolean): AMapLocationClientOption = apply { isNeedAddress = need }

  fun setMockEnable(enable: Boolean): AMapLocationClientOption = apply { isMockEnable = enable }

  fun setLocationCacheEnable(enable: Boolean): AMapLocationClientOption = apply { isLocationCacheEnable = enable }

  fun setHttpTimeOut(timeoutMs: Long): AMapLocationClientOption = apply { httpTimeOut = timeoutMs }
}
