/* Stand-in for the AMap location SDK (a device): a location client. After startLocation it reports once,
 * from a new thread, the position in the system property amap.location ("lat,lng" or
 * "lat,lng,accuracyMetres"). Unset or unparsable, it reports a failure. The optional system property
 * amap.location.delayMs delays the fix; a delay past the option's HTTP timeout gives a timeout failure at
 * the timeout. A stopped or destroyed client reports nothing. */
package com.amap.api.location

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger

class AMapLocationClient(context: Context) {
  @Volatile
  private var listener: AMapLocationListener? = null
  @Volatile
  private var option = AMapLocationClientOption()

  /** Bumped on every start and stop, so a report from an earlier run is dropped. */
  private val run = AtomicInteger(0)

  fun setLocationListener(listener: AMapLocationListener?) {
    this.listener = listener
  }

  fun setLocationOption(option: AMapLocationClientOption) {
    this.option = option
  }

  fun startLocation() {
    val runId = run.incrementAndGet()
    val timeout = option.httpTimeOut
    Thread({
      val delayMs = System.getProperty("amap.location.delayMs")?.trim()?.toLongOrNull() ?: 0L
      val location = if (delayMs > timeout) {
        Thread.sleep(timeout)
        failure(AMapLocation.ERROR_CODE_TIMEOUT, "network timeout", "no fix within ${timeout}ms")
      } else {
        Thread.sleep(delayMs.coerceAtLeast(0L))
        readFix()
      }
      if (run.compareAndSet(runId, runId + 1)) listener?.onLocationChanged(location)
    }, "amap-location").apply { isDaemon = true }.start()
  }

  fun stopLocation() {
    run.incrementAndGet()
  }

  fun onDestroy() {
    stopLocation()
    listener = null
  }

  private fun readFix(): AMapLocation {
    val raw = System.getProperty("amap.location")?.trim()
    val parts = raw.orEmpty().split(',').map { it.trim().toDoubleOrNull() }
    val lat = parts.getOrNull(0)
    val lng = parts.getOrNull(1)
    val accuracy = if (parts.size > 2) parts[2] else 10.0
    if (parts.size !in 2..3 || lat == null || lng == null || accuracy == null ||
      lat !in -90.0..90.0 || lng !in -180.0..180.0 || accuracy < 0.0
    ) {
      return failure(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "location failed", "no usable position in amap.location: \"${raw.orEmpty()}\"")
    }
    return AMapLocation(lat, lng, accuracy.toFloat(), AMapLocation.LOCATION_TYPE_GPS, AMapLocation.LOCATION_SUCCESS, "success", "")
  }

  private fun failure(code: Int, info: String, detail: String) =
    AMapLocation(0.0, 0.0, 0f, 0, code, info, detail)

  companion object {
    /** The stand-in asks for no consent: the choices are accepted and not enforced. */
    @JvmStatic
    fun updatePrivacyShow(context: Context?, isContains: Boolean, isShow: Boolean) {}

    @JvmStatic
    fun updatePrivacyAgree(context: Context?, isAgree: Boolean) {}
  }
}
