/* Stand-in for the AMap search SDK: a reverse geocoding request. radius is in metres; extensions "all" asks
 * for nearby POIs, roads and crossroads as well as the address ("base", the default, gives the address
 * and street number only). */
package com.amap.api.services.geocoder

import com.amap.api.services.core.LatLonPoint

class RegeocodeQuery(
  var point: LatLonPoint?,
  var radius: Float,
  var latLonType: String?,
) {
  var extensions: String = "base"
}
