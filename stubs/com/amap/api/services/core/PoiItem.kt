/* Stand-in for the AMap search SDK: one place found by a search. distance is metres from the reverse
 * geocoding point, or -1 for a keyword search. */
package com.amap.api.services.core

class PoiItem(
  val poiId: String?,
  val latLonPoint: LatLonPoint?,
  val title: String?,
  val snippet: String?,
  val typeDes: String? = null,
  val provinceName: String? = null,
  val cityName: String? = null,
  val adName: String? = null,
  val businessArea: String? = null,
  val distance: Int = -1,
)
