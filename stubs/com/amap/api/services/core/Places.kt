/* Stand-in for the AMap search SDK's web service: reads the places file that the stand-in searches and
 * gives the distance helpers the searches use. */
package com.amap.api.services.core

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal object Places {
  const val PATH_PROPERTY = "amap.places"
  const val DEFAULT_PATH = "stubs/com/amap/api/services/places.json"

  class Place(
    val id: String,
    val title: String,
    val type: String,
    val point: LatLonPoint,
    val province: String?,
    val city: String?,
    val district: String?,
    val township: String?,
    val neighborhood: String?,
    val building: String?,
    val businessArea: String?,
    val address: String?,
  ) {
    fun toPoiItem(distance: Int = -1) =
      PoiItem(id, point, title, address, type, province, city, district, businessArea, distance)
  }

  class Road(val name: String, val points: List<LatLonPoint>)

  class Cross(val first: String, val second: String, val name: String?, val point: LatLonPoint)

  class StreetNo(val street: String, val number: String, val point: LatLonPoint)

  class Data(
    val places: List<Place>,
    val roads: List<Road>,
    val crossroads: List<Cross>,
    val streetNumbers: List<StreetNo>,
  )

  /** Reads the file afresh each time (it is small); null when it is missing or not valid. */
  fun load(): Data? = try {
    /**
     * Unlike AMap's search SDK, which asks AMap's online service, this stub reads a local JSON
     * file, from the amap.places system property when set and not blank, else the default path.
     */
    val path = System.getProperty(PATH_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_PATH
    val root = JSONObject(File(path).readText(Charsets.UTF_8))
    Data(
      places = root.optJSONArray("places").objects().map { o ->
        Place(
          id = o.getString("id"),
          title = o.getString("title"),
          type = o.optString("type"),
          point = LatLonPoint(o.getDouble("lat"), o.getDouble("lng")),
          province = o.text("province"),
          city = o.text("city"),
          district = o.text("district"),
          township = o.text("township"),
          neighborhood = o.text("neighborhood"),
          building = o.text("building"),
          businessArea = o.text("businessArea"),
          address = o.text("address"),
        )
      },
      roads = root.optJSONArray("roads").objects().map { o ->
        val points = o.getJSONArray("points")
        Road(
          o.getString("name"),
          (0 until points.length()).map { i ->
            val p = points.getJSONArray(i)
            LatLonPoint(p.getDouble(0), p.getDouble(1))
          },
        )
      },
      crossroads = root.optJSONArray("crossroads").objects().map { o ->
        Cross(o.getString("first"), o.getString("second"), o.text("name"), LatLonPoint(o.getDouble("lat"), o.getDouble("lng")))
      },
      streetNumbers = root.optJSONArray("streetNumbers").objects().map { o ->
        StreetNo(o.getString("street"), o.getString("number"), LatLonPoint(o.getDouble("lat"), o.getDouble("lng")))
      },
    )
  } catch (e: Exception) {
    null
  }

  private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

  /** A string field, null when absent or blank. */
  private fun JSONObject.text(name: String): String? =
    if (isNull(name)) null else optString(name).trim().takeIf { it.isNotEmpty() }

  fun isValid(point: LatLonPoint?): Boolean =
    point != null && point.latitude in -90.0..90.0 && point.longitude in -180.0..180.0

  /** Great-circle distance in metres. */
  fun distance(a: LatLonPoint, b: LatLonPoint): Double {
    val lat1 = Math.toRadians(a.latitude)
    val lat2 = Math.toRadians(b.latitude)
    val dLat = lat2 - lat1
    val dLng = Math.toRadians(b.longitude - a.longitude)
    val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * EARTH_RADIUS_M * asin(sqrt(h.coerceIn(0.0, 1.0)))
  }

  /** The point of a polyline closest to [from], found on a local flat projection around [from]. */
  fun nearestOnLine(from: LatLonPoint, line: List<LatLonPoint>): LatLonPoint? {
    if (line.isEmpty()) return null
    if (line.size == 1) return line[0]
    val kx = cos(Math.toRadians(from.latitude))
    fun x(p: LatLonPoint) = (p.longitude - from.longitude) * kx
    fun y(p: LatLonPoint) = p.latitude - from.latitude
    var best: LatLonPoint? = null
    var bestSq = Double.MAX_VALUE
    for (i in 0 until line.size - 1) {
      val ax = x(line[i]); val ay = y(line[i])
      val bx = x(line[i + 1]); val by = y(line[i + 1])
      val dx = bx - ax; val dy = by - ay
      val lenSq = dx * dx + dy * dy
      val t = if (lenSq == 0.0) 0.0 else (-(ax * dx + ay * dy) / lenSq).coerceIn(0.0, 1.0)
      val px = ax + t * dx; val py = ay + t * dy
      val sq = px * px + py * py
      if (sq < bestSq) {
        bestSq = sq
        best = LatLonPoint(from.latitude + py, from.longitude + px / kx)
      }
    }
    return best
  }

  private const val EARTH_RADIUS_M = 6_371_008.8
}
