/* Stand-in for the AMap location SDK (a device): a location client. After startLocation it reports, from a
 * new thread, the position in the system property amap.location ("lat,lng" or "lat,lng,accuracyMetres").
 * Unset or unparsable, it reports a failure. The optional system property amap.location.delayMs delays the
 * fix; a delay past the option's HTTP timeout gives a timeout failure at the timeout. */
package com.amap.api.location

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger

class AMapLocationClient(context: Context) {
  @Volatile
  private var listener: AMapLocationListener? = null
  @Volatile
  private var option = AMapLocationClientOption()

  /** Bumped on every start, stop and destroy, so a report from an earlier run is dropped. */
  private val run = AtomicInteger(0)

  @Volatile
  var isStarted: Boolean = false
    private set
  @Volatile
  var isDestroyed: Boolean = false
    private set

  fun setLocationListener(listener: AMapLocationListener?) {
    this.listener = listener
  }

  fun setLocationOption(option: AMapLocationClientOption?) {
    if (option != null) this.option = option
  }

  fun startLocation() {
    if (isDestroyed) return
    val runId = run.incrementAndGet()
    isStarted = true
    val opt = option
    Thread({ report(runId, opt) }, "amap-location").apply { isDaemon = true }.start()
  }

  fun stopLocation() {
    run.incrementAndGet()
    isStarted = false
  }

  fun onDestroy() {
    stopLocation()
    isDestroyed = true
    listener = null
  }

  private fun report(runId: Int, opt: AMapLocationClientOption) {
    while (run.get() == runId) {
      val delayMs = System.getProperty(DELAY_PROPERTY)?.trim()?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
      val location = if (delayMs > opt.httpTimeOut) {
        sleep(opt.httpTimeOut)
        failure(AMapLocation.ERROR_CODE_TIMEOUT, "network timeout", "no fix within ${opt.httpTimeOut}ms")
      } else {
        sleep(delayMs)
        readFix()
      }
      if (run.get() != runId) return
      listener?.onLocationChanged(location)
      if (opt.isOnceLocation) {
        run.compareAndSet(runId, runId + 1)
        isStarted = false
        return
      }
      sleep(opt.interval)
    }
  }

  private fun readFix(): AMapLocation {
    val raw = System.getProperty(LOCATION_PROPERTY)?.trim()
    if (raw.isNullOrEmpty()) {
      return failure(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "location failed", "no position available ($LOCATION_PROPERTY unset)")
    }
    val parts = raw.split(',').map { it.trim().toDoubleOrNull() }
    val lat = parts.getOrNull(0)
    val lng = parts.getOrNull(1)
    val accuracy = if (parts.size > 2) parts[2] else DEFAULT_ACCURACY
    if (parts.size !in 2..3 || lat == null || lng == null || accuracy == null ||
      lat !in -90.0..90.0 || lng !in -180.0..180.0 || accuracy < 0.0
    ) {
      return failure(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "location failed", "unusable position \"$raw\" in $LOCATION_PROPERTY")
    }
    return AMapLocation(lat, lng, accuracy.toFloat(), AMapLocation.LOCATION_TYPE_GPS, AMapLocation.LOCATION_SUCCESS, "success", "")
  }

  private fun failure(code: Int, info: String, detail: String) =
    AMapLocation(0.0, 0.0, 0f, 0, code, info, detail)

  private fun sleep(ms: Long) {
    if (ms <= 0) return
    try {
      Thread.sleep(ms)
    } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
    }
  }

  companion object {
    const val LOCATION_PROPERTY = "amap.location"
    const val DELAY_PROPERTY = "amap.location.delayMs"
    private const val DEFAULT_ACCURACY = 10.0

    @Volatile
    @JvmStatic
    var isPrivacyShown: Boolean = false
      private set
    @Volatile
    @JvmStatic
    var isPrivacyContained: Boolean = false
      private set
    @Volatile
    @JvmStatic
    var isPrivacyAgreed: Boolean = false
      private set

    @JvmStatic
    fun updatePrivacyShow(context: Context?, isContains: Boolean, isShow: Boolean) {
      isPrivacyContained = isContains
      isPrivacyShown = isShow
    }

    @JvmStatic
    fun updatePrivacyAgree(context: Context?, isAgree: Boolean) {
      isPrivacyAgreed = isAgree
    }
  }
}
