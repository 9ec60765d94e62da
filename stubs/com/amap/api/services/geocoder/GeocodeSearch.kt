/* Stand-in for the AMap search SDK's reverse geocoding: answers from the places file (see Places) on a new
 * thread, with what lies within the query's radius of its point. */
package com.amap.api.services.geocoder

import android.content.Context
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.Places

class GeocodeSearch(context: Context) {
  interface OnGeocodeSearchListener {
    fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int)

    fun onGeocodeSearched(result: GeocodeResult?, rCode: Int)
  }

  @Volatile
  private var listener: OnGeocodeSearchListener? = null

  fun setOnGeocodeSearchListener(listener: OnGeocodeSearchListener?) {
    this.listener = listener
  }

  /**
   * Unlike AMap's SDK, which asks its online service, this answers from the local places file on a
   * new daemon thread; latLonType is ignored, so GPS coordinates are not converted, and with no
   * forward-geocoding request here, onGeocodeSearched is never called.
   */
  fun getFromLocationAsyn(query: RegeocodeQuery?) {
    Thread({
      val (result, code) = search(query)
      listener?.onRegeocodeSearched(result, code)
    }, "amap-regeocode").apply { isDaemon = true }.start()
  }

  private fun search(query: RegeocodeQuery?): Pair<RegeocodeResult?, Int> {
    val from = query?.point
    if (query == null || from == null || !Places.isValid(from) || !(query.radius > 0f)) {
      return null to AMapException.CODE_AMAP_INVALID_PARAMETER
    }
    val data = Places.load() ?: return null to AMapException.CODE_AMAP_PLACES_UNAVAILABLE
    val radius = query.radius.toDouble()
    val all = query.extensions.equals("all", ignoreCase = true)

    val places = data.places
      .map { it to Places.distance(from, it.point) }
      .filter { it.second <= radius }
      .sortedBy { it.second }
    val nearest = places.firstOrNull()?.first

    val pois = if (!all) emptyList() else places.map { (place, d) -> place.toPoiItem(Math.round(d).toInt()) }
    val roads = if (!all) emptyList() else data.roads
      .mapNotNull { road ->
        val at = Places.nearestOnLine(from, road.points) ?: return@mapNotNull null
        RegeocodeRoad(road.name, at, Places.distance(from, at).toFloat())
      }
      .filter { it.distance <= radius }
      .sortedBy { it.distance }
    val crossroads = if (!all) emptyList() else data.crossroads
      .map { Crossroad(it.first, it.second, it.name, it.point, Places.distance(from, it.point).toFloat()) }
      .filter { it.distance <= radius }
      .sortedBy { it.distance }
    val streetNumber = data.streetNumbers
      .map { StreetNumber(it.street, it.number, it.point, Places.distance(from, it.point).toFloat()) }
      .filter { it.distance <= radius }
      .minByOrNull { it.distance }

    val formatAddress = nearest?.let {
      listOf(it.province, it.city, it.district, it.township, it.address)
        .filterNotNull()
        .distinct()
        .joinToString("")
    }
    val address = RegeocodeAddress(
      formatAddress = formatAddress,
      province = nearest?.province,
      city = nearest?.city,
      district = nearest?.district,
      township = nearest?.township,
      neighborhood = nearest?.neighborhood,
      building = nearest?.building,
      streetNumber = streetNumber,
      pois = pois,
      roads = roads,
      crossroads = crossroads,
    )
    return RegeocodeResult(query, address) to AMapException.CODE_AMAP_SUCCESS
  }
}
