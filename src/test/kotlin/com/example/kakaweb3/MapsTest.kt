/*
 * Robolectric tests for the amap method channel and for the AMap and MapLibre platform views. Each
 * launch sets the AMap key in the package metadata and answers the privacy prompt; then search,
 * reverse geocoding, nearby places and current location are checked against fixed rows. The
 * amap.location system properties set the location result and its delay. The view tests create
 * views through the engine's registry and talk to each over its own channel, named by the view
 * type, an underscore and the view id.
 */
package com.example.kakaweb3

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.amap.api.maps.model.LatLng as ALatLng
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapsTest {
  private val ch = "com.kakaweb3.app/amap"
  private val amapView = "com.kakaweb3.app/amap_view"
  private val libreView = "com.kakaweb3.app/maplibre_view_candidate"
  private val square = mapOf("lat" to 31.2317, "lng" to 121.4752)
  private val moved = mapOf("lat" to 31.23, "lng" to 121.47)

  /**
   * Cleared before and after each test, because system properties outlive a single test in the
   * same JVM.
   */
  @Before @After
  fun clearLocation() {
    System.clearProperty("amap.location")
    System.clearProperty("amap.location.delayMs")
  }

  private fun setKey() {
    val app = RuntimeEnvironment.getApplication()
    // The key goes into the application info metadata of the shadow package manager, where code
    // reading the app's meta-data finds it.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
      .metaData.putString("com.amap.api.v2.apikey", "test-key")
  }

  private fun launch(key: Boolean = true, consent: Boolean = true): Dart {
    val d = Dart.launch()
    if (key) setKey()
    // configurePrivacy echoes the consent back as ok.
    assertEquals(mapOf("ok" to consent), d.call(ch, "configurePrivacy", mapOf("agreed" to consent)).value)
    return d
  }

  @Suppress("UNCHECKED_CAST")
  private fun Dart.rows(method: String, args: Map<String, Any>) = call(ch, method, args).value as List<Map<String, Any?>>

  /**
   * Creates the view as the engine would for this view type and id, with no request from Dart.
   */
  private fun Dart.create(type: String, id: Int, args: Any?) =
    activity.flutterEngine!!.platformViewsController.registry.createView(type, activity, id, args)

  /**
   * Pairs each cameraIdle call with its channel, so a test can tell which view reported it.
   */
  private fun Dart.idles() = received.filter { it.second == "cameraIdle" }.map { it.first to it.third }

  @Test
  fun amapChannelSearchesGeocodesAndLocates() {
    val d = launch()
    assertEquals(mapOf("configured" to true, "privacyConfigured" to true), d.call(ch, "isConfigured").value)
    // A keyword padded with spaces still finds rows.
    val hits = d.rows("searchPoi", mapOf("keyword" to " 上海 "))
    assertEquals(listOf("上海博物馆", "上海市人民政府", "上海大剧院", "上海城市规划展示馆"), hits.map { it["title"] })
    assertEquals("上海市 · 黄浦区 · 人民广场 · 人民大道201号", hits[0]["subtitle"])
    assertEquals(mapOf("ok" to true, "title" to "人民广场", "subtitle" to "上海市黄浦区南京东路街道人民大道120号") + square,
      d.call(ch, "reverseGeocode", square).value)
    assertEquals("B00155PSQ1", d.rows("nearbyPlaces", square)[0]["id"])
    // A location given as lat,lng in amap.location is what currentLocation reports.
    System.setProperty("amap.location", "31.2304,121.4737")
    val loc = d.call(ch, "currentLocation").value as Map<*, *>
    assertEquals(listOf(true, 31.2304, 121.4737), listOf(loc["ok"], loc["lat"], loc["lng"]))
  }

  @Test
  fun missingKeyIsReportedBeforeMissingConsent() {
    val d = launch(key = false, consent = false)
    val methods = listOf("searchPoi", "reverseGeocode", "nearbyPlaces", "currentLocation")
    val args = mapOf("keyword" to "上海") + square
    assertEquals(false, (d.call(ch, "isConfigured").value as Map<*, *>)["configured"])
    // Without a key, every method fails with amap_key_missing even though consent was refused.
    // Once the key is set, the same calls fail with amap_privacy_required instead.
    methods.forEach { assertEquals(it, "amap_key_missing", d.call(ch, it, args).error) }
    setKey()
    assertEquals(mapOf("configured" to true, "privacyConfigured" to false), d.call(ch, "isConfigured").value)
    methods.forEach { assertEquals(it, "amap_privacy_required", d.call(ch, it, args).error) }
  }

  @Test
  fun badPointsAndLocationFailureGetErrorReplies() {
    val d = launch()
    // A point missing lat or lng is refused as amap_bad_point. With no amap.location set,
    // currentLocation fails.
    assertEquals("amap_bad_point", d.call(ch, "reverseGeocode", mapOf("lat" to 31.2)).error)
    assertEquals("amap_bad_point", d.call(ch, "nearbyPlaces", mapOf("lng" to 121.4)).error)
    assertEquals("amap_location_failed", d.call(ch, "currentLocation").error)
  }

  @Test
  fun currentLocationWatchdogAnswersTimeoutAfterClampedTimeout() {
    val d = launch()
    System.setProperty("amap.location", "31.2304,121.4737")
    // A delay of 60000 ms keeps the location from arriving before the watchdog fires.
    System.setProperty("amap.location.delayMs", "60000")
    val r = Dart.Reply()
    d.messenger.callFromDart(ch, "currentLocation", mapOf("timeoutMs" to 1), r)
    val looper = shadowOf(Looper.getMainLooper())
    // timeoutMs 1 becomes 3000; the watchdog fires 1500 ms after it
    looper.idleFor(Duration.ofMillis(4_499))
    // At 4499 ms, one short of 3000 plus 1500, the reply is still open, and the next millisecond
    // fires the watchdog.
    assertFalse(r.done)
    looper.idleFor(Duration.ofMillis(1))
    assertEquals("amap_location_timeout", r.error)
  }

  @Test
  fun searchPoiClampsPageSizeAndAnswersBlankKeywordEmpty() {
    val d = launch()
    // A blank keyword answers an empty list, and pageSize 0 is raised to 1.
    assertEquals(emptyList<Any>(), d.call(ch, "searchPoi", mapOf("keyword" to "  ")).value)
    assertEquals(1, d.rows("searchPoi", mapOf("keyword" to "上海", "pageSize" to 0)).size)
  }

  @Test
  fun nearbyPlacesClampsRadiusAndPageSize() {
    val d = launch()
    // radius 50 becomes 100 m, which reaches the square 78 m away; its neighborhood row sits at another point
    assertEquals(listOf("人民广场", "人民广场(地铁站)", "人民广场", "南京东路街道"),
      d.rows("nearbyPlaces", mapOf("lat" to 31.2324, "lng" to 121.4752, "radius" to 50)).map { it["title"] })
    // With a 5000 m radius, pageSize 50 is cut to 20 and the default gives 12 rows, none of them a
    // 静安 title.
    val east = mapOf("lat" to 31.2317, "lng" to 121.48, "radius" to 5000)
    val far = d.rows("nearbyPlaces", east + ("pageSize" to 50))
    assertEquals(20, far.size)
    assertTrue(far.none { "静安" in it["title"].toString() })
    assertEquals(12, d.rows("nearbyPlaces", east).size)
  }

  @Test
  fun nearbyRowsComePoisFirstThenAddressRowsWithoutRepeats() {
    val d = launch()
    val rows = d.rows("nearbyPlaces", square + mapOf("radius" to 400, "pageSize" to 20))
    // An id starting with regeo: is classed by its second colon-separated part, and any other id
    // as poi. Collapsing runs shows POIs first, then street number, road, crossroad and township.
    val kinds = rows.map { r -> r["id"].toString().let { if (it.startsWith("regeo:")) it.split(":")[1] else "poi" } }
    assertEquals(listOf("poi", "street_number", "road", "crossroad", "township"),
      kinds.filterIndexed { i, k -> i == 0 || kinds[i - 1] != k })
    // the neighborhood 人民广场 lies at the POI's point
    assertEquals(1, rows.count { it["title"] == "人民广场" })
  }

  @Test
  fun amapViewShowsMarkerOrReportsCameraIdle() {
    val d = Dart.launch()
    // The marker title is trimmed, and the static view puts one marker at the given point.
    val static = d.create(amapView, 1, square + ("markerTitle" to " 人民广场 "))
    val marker = ((static.getView() as ViewGroup).getChildAt(0) as com.amap.api.maps.MapView).map.markers.single()
    assertEquals(listOf("人民广场", ALatLng(31.2317, 121.4752)), listOf(marker.title, marker.position))
    d.create(amapView, 2, square + ("interactive" to true))
    assertEquals(true, d.call("${amapView}_2", "moveCamera", moved).value)
    // After moveCamera the interactive view reports cameraIdle with the new point. A point without
    // lng is refused with false.
    assertEquals(listOf("${amapView}_2" to moved), d.idles())
    assertEquals(false, d.call("${amapView}_2", "moveCamera", mapOf("lat" to 31.23)).value)
    // Without arguments the view shows a text placeholder and refuses camera moves.
    val none = d.create(amapView, 3, null)
    assertEquals("Map point unavailable", ((none.getView() as ViewGroup).getChildAt(0) as TextView).text)
    assertEquals(false, d.call("${amapView}_3", "moveCamera", moved).value)
  }

  @Test
  fun mapLibreViewAppliesCameraWhenStyleLoadsAndMovesIt() {
    val d = Dart.launch()
    val v = d.create(libreView, 4, square + mapOf("zoom" to 25, "markerTitle" to "人民广场"))
    val map = ((v.getView() as ViewGroup).getChildAt(0) as org.maplibre.android.maps.MapView).map
    // The camera is applied only after the style loads, so the target is still null until the
    // looper runs.
    assertNull(map.h().target)
    Dart.settle()
    // Zoom 25 is held to 20, moveCamera's zoom 1 is raised to 3, and latitude 91 is refused.
    assertEquals(listOf(LatLng(31.2317, 121.4752), 20.0), listOf(map.h().target, map.h().zoom))
    assertEquals(listOf("人民广场", LatLng(31.2317, 121.4752)), map.markers.map { listOf(it.title, it.position) }.single())
    assertEquals(true, d.call("${libreView}_4", "moveCamera", moved + ("zoom" to 1)).value)
    assertEquals(listOf(LatLng(31.23, 121.47), 3.0), listOf(map.h().target, map.h().zoom))
    assertEquals(false, d.call("${libreView}_4", "moveCamera", mapOf("lat" to 91, "lng" to 121.47)).value)
  }

  @Test
  fun interactiveMapLibreViewReportsCameraIdleAndDisposesOnce() {
    val d = Dart.launch()
    val v = d.create(libreView, 5, square + ("interactive" to true))
    val mv = (v.getView() as ViewGroup).getChildAt(0) as org.maplibre.android.maps.MapView
    Dart.settle()
    assertTrue(mv.map.markers.isEmpty())
    assertEquals(true, d.call("${libreView}_5", "moveCamera", moved).value)
    // Once the style loads, the interactive view reports the initial camera as idle and then the
    // moved one, and it shows no marker.
    assertEquals(listOf(square, moved).map { "${libreView}_5" to it }, d.idles())
    // A second dispose must not destroy the MapView again, and a disposed view no longer moves its
    // camera.
    v.dispose()
    v.dispose()
    assertEquals(1, mv.destroyCount)
    assertNotEquals(true, d.call("${libreView}_5", "moveCamera", square).value)
    assertEquals(LatLng(31.23, 121.47), mv.map.h().target)
  }
}
