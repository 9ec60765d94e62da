/* Stand-in for the AMap search SDK: the reverse geocoding answer types. */
package com.amap.api.services.geocoder

import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem

class RegeocodeResult(val regeocodeQuery: RegeocodeQuery, val regeocodeAddress: RegeocodeAddress)

/** What lies around the point. Lists are nearest first; names come from the nearest place in range. */
class RegeocodeAddress(
  val formatAddress: String?,
  val province: String?,
  val city: String?,
  val district: String?,
  val township: String?,
  val neighborhood: String?,
  val building: String?,
  val streetNumber: StreetNumber?,
  val pois: List<PoiItem>,
  val roads: List<RegeocodeRoad>,
  val crossroads: List<Crossroad>,
)

/** A road near the point; latLngPoint is the road's point closest to the query, distance in metres. */
class RegeocodeRoad(val name: String?, val latLngPoint: LatLonPoint?, val distance: Float)

class Crossroad(
  val firstRoadName: String?,
  val secondRoadName: String?,
  val name: String?,
  val centerPoint: LatLonPoint?,
  val distance: Float,
)

class StreetNumber(val street: String?, val number: String?, val latLonPoint: LatLonPoint?, val distance: Float)
