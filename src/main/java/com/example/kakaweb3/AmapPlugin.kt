/*
 * Bridges a Flutter method channel to the AMap location, geocoding and POI search SDKs on Android.
 * register installs one handler that dispatches by method name. searchPoi, reverseGeocode,
 * nearbyPlaces and currentLocation first pass checkPrerequisites, which needs an API key in the
 * manifest metadata and an earlier configurePrivacy call with agreed true, kept in the shared
 * privacyConsented flag. Searches start asynchronous SDK requests whose listener classes post to
 * mainHandler before replying, so results reach Flutter on the main thread. currentLocation races
 * a one-shot fix against a delayed timeout task, and an AtomicBoolean lets only the first of them
 * reply.
 */
package com.example.kakaweb3

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.MapsInitializer
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Android-native AMap bridge exposed to Flutter over the com.kakaweb3.app/amap method channel.
 */
object AmapPlugin {

    /** Whether the AMap privacy terms have been accepted; set through configurePrivacy. */
    private val privacyConsented = AtomicBoolean(false)

    /**
     * Shared by all listeners and the location timeout. Replies are posted through it so they run
     * on the main thread, and a pending timeout is cancelled through it with removeCallbacks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun register(context: Context, messenger: BinaryMessenger) {
        // Keeps the application context rather than the one passed in, because the handler closure
        // holds it for as long as the channel lives.
        val appContext = context.applicationContext
        // The Dart side must use this exact channel name for its calls to arrive here.
        val channel = MethodChannel(messenger, "com.kakaweb3.app/amap")
        channel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            handleMethodCall(appContext, call, result)
        }
    }

    private fun handleMethodCall(
        context: Context,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Each branch replies to result once, either directly or later from a listener. Unknown
        // method names fall through to notImplemented.
        when (call.method) {
            "isConfigured" -> {
                result.success(
                    mapOf(
                        "configured" to isKeyConfigured(context),
                        "privacyConfigured" to privacyConsented.get(),
                    )
                )
            }

            "configurePrivacy" -> {
                // A missing argument counts as refusal, because only a true value passes the
                // equality check.
                val agreed = call.argument<Boolean>("agreed") == true
                try {
                    // Report the privacy dialog as shown and pass the user's choice to all three SDKs,
                    // whether the user agreed or not.
                    AMapLocationClient.updatePrivacyShow(context, true, true)
                    AMapLocationClient.updatePrivacyAgree(context, agreed)
                    MapsInitializer.updatePrivacyShow(context, true, true)
                    MapsInitializer.updatePrivacyAgree(context, agreed)
                    ServiceSettings.updatePrivacyShow(context, true, true)
                    ServiceSettings.updatePrivacyAgree(context, agreed)
                    // The flag changes only after all six SDK calls return. If any of them throws,
                    // consent keeps its previous value and the catch replies instead.
                    privacyConsented.set(agreed)
                    // ok echoes the choice, so a refusal still succeeds at the channel level, with
                    // ok false.
                    result.success(mapOf("ok" to agreed))
                } catch (e: Throwable) {
                    result.error(
                        "amap_privacy_failed",
                        e.message ?: "AMap privacy setup failed",
                        null,
                    )
                }
            }

            "searchPoi" -> {
                // checkPrerequisites has already replied with an error when it returns false, so
                // the branch must return without touching result.
                if (!checkPrerequisites(context, result)) return
                val keyword = (call.argument<String>("keyword") ?: "").trim()
                val language = (call.argument<String>("language") ?: "").trim().lowercase(Locale.ROOT)
                // The page size defaults to 20 and is clamped to 1..20. For example, 50 becomes 20
                // and 0 becomes 1.
                val pageSize = (call.argument<Number>("pageSize")?.toInt() ?: 20)
                    .coerceIn(1, 20)
                // A keyword that is empty after trimming gets an empty list without a search being
                // started.
                if (keyword.isEmpty()) {
                    result.success(emptyList<Map<String, Any?>>())
                    return
                }
                try {
                    // Chinese results unless English was explicitly requested.
                    applyLanguage(language)
                    val query = PoiSearch.Query(keyword, "", "")
                    query.pageSize = pageSize
                    // The page number is fixed, so each call yields a single page and no paging
                    // state is kept between calls.
                    query.pageNum = 0
                    val poiSearch = PoiSearch(context, query)
                    poiSearch.setOnPoiSearchListener(
                        PoiSearchCallback(result, pageSize)
                    )
                    // The search runs asynchronously and PoiSearchCallback replies later. Only an
                    // exception thrown while setting up or starting the search is reported as
                    // amap_poi_exception.
                    poiSearch.searchPOIAsyn()
                } catch (e: Throwable) {
                    result.error("amap_poi_exception", e.message ?: "AMap POI search failed", null)
                }
            }

            // Reverse geocoding: coordinate → nearby name + formatted address.
            "reverseGeocode" -> {
                if (!checkPrerequisites(context, result)) return
                // Arguments are read as Number, so both int and double values from Dart are
                // accepted. A missing value becomes null and is rejected below.
                val lat = (call.argument<Number>("lat")?.toDouble())
                val lng = (call.argument<Number>("lng")?.toDouble())
                val language = (call.argument<String>("language") ?: "").trim().lowercase(Locale.ROOT)
                if (lat == null || lng == null) {
                    result.error("amap_bad_point", "latitude/longitude missing", null)
                    return
                }
                try {
                    applyLanguage(language)
                    val geocodeSearch = GeocodeSearch(context)
                    geocodeSearch.setOnGeocodeSearchListener(
                        RegeocodeReverseListener(result, lat, lng)
                    )
                    // The third argument names the coordinate system of the point. lat and lng are
                    // passed through without conversion.
                    val query = RegeocodeQuery(
                        LatLonPoint(lat, lng),
                        200f, // Search radius (m) for nearby POIs.
                        "autonavi"
                    )
                    // all returns formatAddress + nearby POI for describing the coordinate.
                    query.extensions = "all"
                    // RegeocodeReverseListener holds the requested lat and lng, so the reply
                    // echoes the queried point rather than one from the result.
                    geocodeSearch.getFromLocationAsyn(query)
                } catch (e: Throwable) {
                    result.error(
                        "amap_reverse_exception",
                        e.message ?: "AMap reverse geocode failed",
                        null,
                    )
                }
            }

            // Nearby places: reverse geocode around a point and collect POIs, street number, roads,
            // crossroads and area names as selectable rows.
            "nearbyPlaces" -> {
                if (!checkPrerequisites(context, result)) return
                val lat = (call.argument<Number>("lat")?.toDouble())
                val lng = (call.argument<Number>("lng")?.toDouble())
                val language = (call.argument<String>("language") ?: "").trim().lowercase(Locale.ROOT)
                // The radius defaults to 1000 m and is clamped to 100..3000, so 50 becomes 100 and
                // 5000 becomes 3000. The page size defaults to 12 and is clamped to 1..20.
                val radius = (call.argument<Number>("radius")?.toInt() ?: 1000)
                    .coerceIn(100, 3000)
                val pageSize = (call.argument<Number>("pageSize")?.toInt() ?: 12)
                    .coerceIn(1, 20)
                if (lat == null || lng == null) {
                    result.error("amap_bad_point", "latitude/longitude missing", null)
                    return
                }
                try {
                    applyLanguage(language)
                    val geocodeSearch = GeocodeSearch(context)
                    geocodeSearch.setOnGeocodeSearchListener(
                        RegeocodeNearbyListener(result, lat, lng, pageSize)
                    )
                    val query = RegeocodeQuery(
                        LatLonPoint(lat, lng),
                        radius.toFloat(),
                        "autonavi"
                    )
                    // RegeocodeNearbyListener reads POIs, roads, crossroads, street number and
                    // area names from the address, so the detailed extension is requested here as
                    // well.
                    query.extensions = "all"
                    geocodeSearch.getFromLocationAsyn(query)
                } catch (e: Throwable) {
                    result.error(
                        "amap_nearby_exception",
                        e.message ?: "AMap nearby lookup failed",
                        null,
                    )
                }
            }

            "currentLocation" -> {
                if (!checkPrerequisites(context, result)) return
                // The timeout defaults to 8000 ms and is clamped to 3000..15000 ms. It is used as
                // the SDK HTTP timeout and, with 1500 ms added, as the deadline for the reply.
                val timeoutMs = (call.argument<Number>("timeoutMs")?.toLong() ?: 8_000L)
                    .coerceIn(3_000L, 15_000L)
                try {
                    // Sets the location SDK's privacy state before the client below is created.
                    // checkPrerequisites has already confirmed consent at this point.
                    AMapLocationClient.updatePrivacyShow(context, true, true)
                    AMapLocationClient.updatePrivacyAgree(context, true)

                    // Shared by the timeout task and the listener. Whichever wins compareAndSet
                    // replies and the other returns, so result is answered once.
                    val completed = AtomicBoolean(false)
                    val client = AMapLocationClient(context)
                    val timeoutTask = Runnable {
                        if (!completed.compareAndSet(false, true)) return@Runnable
                        try {
                            // Releases the client before replying with the timeout error.
                            // Exceptions from teardown are swallowed so that the error reply still
                            // goes out.
                            client.stopLocation()
                            client.onDestroy()
                        } catch (e: Throwable) {
                        }
                        Log.w("KakaAmap", "native location timeout ${timeoutMs}ms")
                        result.error(
                            "amap_location_timeout",
                            "AMap current location timed out after ${timeoutMs}ms",
                            null,
                        )
                    }

                    // The callback's work is posted to mainHandler. It therefore runs on the same
                    // thread as the timeout task, and its reply is sent on the main thread.
                    client.setLocationListener { location ->
                        mainHandler.post {
                            if (!completed.compareAndSet(false, true)) return@post
                            // Cancels the pending deadline once this callback has claimed the
                            // reply.
                            mainHandler.removeCallbacks(timeoutTask)
                            try {
                                client.stopLocation()
                                client.onDestroy()
                            } catch (e: Throwable) {
                            }

                            if (location == null) {
                                Log.w("KakaAmap", "native location callback=null")
                                result.error("amap_location_null", "AMap returned no location", null)
                                return@post
                            }

                            // A nonzero errorCode counts as failure. The code, info and detail are
                            // sent in the error details map so that Dart can inspect them.
                            if (location.errorCode != 0) {
                                Log.w(
                                    "KakaAmap",
                                    "native location failed " +
                                        "code=${location.errorCode} info=${location.errorInfo} detail=${location.locationDetail}"
                                )
                                result.error(
                                    "amap_location_failed",
                                    "AMap current location failed: ${location.errorCode} ${location.errorInfo}",
                                    mapOf(
                                        "errorCode" to location.errorCode,
                                        "errorInfo" to location.errorInfo,
                                        "detail" to location.locationDetail,
                                    ),
                                )
                                return@post
                            }

                            val lat = location.latitude
                            val lng = location.longitude
                            Log.i(
                                "KakaAmap",
                                "native location success lat=$lat lng=$lng " +
                                    "accuracy=${location.accuracy} type=${location.locationType}",
                            )
                            // accuracy and locationType are passed through from the SDK without
                            // interpretation.
                            result.success(
                                mapOf(
                                    "ok" to true,
                                    "lat" to lat,
                                    "lng" to lng,
                                    "accuracy" to location.accuracy,
                                    "locationType" to location.locationType,
                                )
                            )
                        }
                    }

                    // Requests a single fresh fix in Hight_Accuracy mode. Cached and mock
                    // locations are turned off, and no address is requested because only
                    // coordinates are returned.
                    val option = AMapLocationClientOption().apply {
                        setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
                        setOnceLocation(true)
                        setOnceLocationLatest(true)
                        setNeedAddress(false)
                        setMockEnable(false)
                        setLocationCacheEnable(false)
                        setHttpTimeOut(timeoutMs)
                    }
                    client.setLocationOption(option)
                    // The deadline is posted before startLocation, so it is already pending if the
                    // fix arrives quickly. The extra 1500 ms lets the SDK's own HTTP timeout
                    // report through the listener first.
                    mainHandler.postDelayed(timeoutTask, timeoutMs + 1_500L)
                    client.startLocation()
                } catch (e: Throwable) {
                    Log.e("KakaAmap", "native location exception", e)
                    result.error(
                        "amap_location_exception",
                        e.message ?: "AMap current location failed",
                        null,
                    )
                }
            }

            else -> result.notImplemented()
        }
    }

    /** A valid AMap Android key must be neither blank nor contain the "KAKA_AMAP_ANDROID_KEY"
     *  placeholder. */
    private fun isKeyConfigured(context: Context): Boolean {
        // Reads the key from the application's manifest metadata. Any failure during the lookup
        // counts as not configured.
        return try {
            val ai = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
            val key = ai.metaData?.getString("com.amap.api.v2.apikey")?.trim().orEmpty()
            // A missing or whitespace-only value trims to empty and fails. A value containing
            // KAKA_AMAP_ANDROID_KEY also fails.
            key.isNotEmpty() && !key.contains("KAKA_AMAP_ANDROID_KEY")
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Checks the key before consent, so a missing key is reported even when consent is also
     * missing. Each failure replies on result before returning false.
     */
    private fun checkPrerequisites(context: Context, result: MethodChannel.Result): Boolean {
        if (!isKeyConfigured(context)) {
            result.error("amap_key_missing", "AMap Android key is not configured", null)
            return false
        }
        if (!privacyConsented.get()) {
            result.error("amap_privacy_required", "AMap privacy consent is required", null)
            return false
        }
        return true
    }

    /** Sets the AMap search language: "en" stays English, anything else maps to zh-Hans. */
    private fun applyLanguage(language: String) {
        try {
            // Callers trim and lowercase the value first, so "EN" stays English, while "en-us" or
            // an empty string selects zh-Hans. The value is set on the ServiceSettings instance,
            // so it stays in effect for later searches until another call changes it.
            ServiceSettings.getInstance().language =
                if (language == "en") "en" else "zh-Hans"
        } catch (e: Throwable) {
            // Setting the language failing is not fatal; the search still proceeds.
        }
    }

    /** POI search callback; replies to the MethodChannel on the main thread. */
    private class PoiSearchCallback(
        private val channelResult: MethodChannel.Result,
        private val pageSize: Int,
    ) : PoiSearch.OnPoiSearchListener {
        /**
         * The reply is posted to mainHandler, so it is sent on the main thread.
         */
        override fun onPoiSearched(poiResult: PoiResult?, rCode: Int) {
            mainHandler.post {
                // Success needs both the success code and a non-null result. Otherwise the raw
                // rCode is put in the error message.
                if (rCode == AMapException.CODE_AMAP_SUCCESS && poiResult != null) {
                    // take caps the list even if the SDK returns more. Items without a coordinate
                    // are dropped by poiItemToMap, so fewer than pageSize rows can come back.
                    val items = poiResult.pois.orEmpty().take(pageSize)
                    val list = items.mapNotNull { poiItemToMap(it) }
                    channelResult.success(list)
                } else {
                    channelResult.error(
                        "amap_poi_failed",
                        "AMap POI search failed: $rCode",
                        null,
                    )
                }
            }
        }

        override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {
            // Only keyword search is performed; this single-item callback is left empty.
        }
    }

    /** Converts a PoiItem into a Map for Flutter; null when the item or its coordinate is missing. */
    private fun poiItemToMap(item: PoiItem?): Map<String, Any?>? {
        if (item == null) return null
        val point = item.latLonPoint ?: return null
        // Joins the non-blank administrative names, business area and snippet with a middle dot
        // and skips repeats. For example, province Beijing, city Beijing and district Chaoyang
        // give "Beijing · Chaoyang".
        val subtitle = listOf(
            item.provinceName,
            item.cityName,
            item.adName,
            item.businessArea,
            item.snippet,
        )
            .mapNotNull { it?.trim()?.takeIf { value -> value.isNotEmpty() } }
            .distinct()
            .joinToString(" · ")
        // A missing id, title or type becomes an empty string, so Dart gets strings for those
        // keys.
        return mapOf(
            "id" to (item.poiId ?: ""),
            "title" to (item.title ?: ""),
            "subtitle" to subtitle,
            "lat" to point.latitude,
            "lng" to point.longitude,
            "type" to (item.typeDes ?: ""),
        )
    }

    /** Nearby-places callback: builds up to pageSize distinct rows and replies on the main thread. */
    private class RegeocodeNearbyListener(
        private val channelResult: MethodChannel.Result,
        private val lat: Double,
        private val lng: Double,
        private val pageSize: Int,
    ) : GeocodeSearch.OnGeocodeSearchListener {

        override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
            mainHandler.post {
                // A non-success code and a missing address both count as failure. The address is
                // then safe to read below.
                if (rCode != AMapException.CODE_AMAP_SUCCESS ||
                    result?.regeocodeAddress == null
                ) {
                    channelResult.error(
                        "amap_nearby_failed",
                        "AMap nearby lookup failed: $rCode",
                        null,
                    )
                    return@post
                }
                val address = result.regeocodeAddress
                val rows = mutableListOf<Map<String, Any?>>()
                // Holds title|lat|lng keys across all row kinds. The same name at the same point
                // therefore appears once, even if it comes both as a POI and as a road.
                val seen = linkedSetOf<String>()

                fun addRow(
                    title: String?,
                    subtitle: String?,
                    point: LatLonPoint?,
                    type: String,
                ) {
                    // Stops once pageSize rows exist. Later sources are ignored when earlier ones
                    // have filled the page.
                    if (rows.size >= pageSize) return
                    val cleanTitle = title?.trim().orEmpty()
                    if (cleanTitle.isEmpty()) return
                    // Rows without their own point use the queried coordinate. Neighborhood,
                    // building and township rows therefore share it and differ only by title.
                    val rowPoint = point ?: LatLonPoint(lat, lng)
                    val key = "$cleanTitle|${rowPoint.latitude}|${rowPoint.longitude}"
                    if (!seen.add(key)) return
                    // The id combines the type with the row count before adding. For example, a
                    // road added as the third row gets regeo:road:2.
                    rows.add(
                        mapOf(
                            "id" to "regeo:$type:${rows.size}",
                            "title" to cleanTitle,
                            "subtitle" to (subtitle?.trim().orEmpty()),
                            "lat" to rowPoint.latitude,
                            "lng" to rowPoint.longitude,
                            "type" to type,
                        )
                    )
                }

                // Nearby POIs first, de-duplicated by title and coordinate.
                address.pois.orEmpty().forEach { poi ->
                    if (rows.size >= pageSize) return@forEach
                    // POI rows keep poiItemToMap's id and subtitle instead of going through
                    // addRow. They still use the same seen key format, so later rows with the same
                    // title and point are skipped.
                    val row = poiItemToMap(poi) ?: return@forEach
                    val poiTitle = row["title"]?.toString() ?: ""
                    val poiLat = (row["lat"] as? Number)?.toDouble()
                    val poiLng = (row["lng"] as? Number)?.toDouble()
                    if (seen.add("$poiTitle|$poiLat|$poiLng")) {
                        rows.add(row)
                    }
                }

                val areaSubtitle = listOf(
                    address.city,
                    address.district,
                    address.township,
                )
                    .mapNotNull { it?.trim()?.takeIf { value -> value.isNotEmpty() } }
                    .distinct()
                    .joinToString(" · ")
                val currentSubtitle = address.formatAddress?.trim().orEmpty()
                // The subtitle for non-POI rows is the formatted address. When that is blank, the
                // joined city, district and township are used instead.
                val fallbackSubtitle = currentSubtitle.ifBlank { areaSubtitle }

                // The street and number are joined with no separator. If both are blank, the title
                // is empty and addRow skips the row.
                address.streetNumber?.let { number ->
                    addRow(
                        listOf(number.street, number.number)
                            .mapNotNull { it?.trim()?.takeIf { value -> value.isNotEmpty() } }
                            .joinToString(""),
                        fallbackSubtitle,
                        number.latLonPoint,
                        "street_number",
                    )
                }
                address.roads.orEmpty().forEach { road ->
                    addRow(road.name, fallbackSubtitle, road.latLngPoint, "road")
                }
                address.crossroads.orEmpty().forEach { crossroad ->
                    val first = crossroad.firstRoadName?.trim().orEmpty()
                    val second = crossroad.secondRoadName?.trim().orEmpty()
                    // When both road names are present, they are combined into one intersection
                    // label. A single name is used as it is, and with neither the crossroad's own
                    // name is tried; an empty result is skipped by addRow.
                    val title = when {
                        first.isNotEmpty() && second.isNotEmpty() -> "${first}与${second}交叉口"
                        first.isNotEmpty() -> first
                        second.isNotEmpty() -> second
                        else -> crossroad.name.orEmpty()
                    }
                    addRow(title, fallbackSubtitle, crossroad.centerPoint, "crossroad")
                }
                // These three rows come last, so they appear only if POIs, the street number,
                // roads and crossroads left room.
                addRow(address.neighborhood, fallbackSubtitle, null, "neighborhood")
                addRow(address.building, fallbackSubtitle, null, "building")
                addRow(address.township, fallbackSubtitle, null, "township")

                // Used only when nothing else produced a row but a formatted address exists. The
                // title is the first non-blank township, district or city, else the address
                // itself.
                if (rows.isEmpty() && currentSubtitle.isNotEmpty()) {
                    val title = listOf(address.township, address.district, address.city)
                        .firstOrNull { !it.isNullOrBlank() }
                        .orEmpty()
                    addRow(
                        title.ifEmpty { currentSubtitle },
                        currentSubtitle,
                        LatLonPoint(lat, lng),
                        "formatted_address",
                    )
                }

                // The POI loop and addRow both stop at pageSize, so take is only a further cap.
                channelResult.success(rows.take(pageSize))
            }
        }

        override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {
            // Only reverse geocoding is requested.
        }
    }

    /** Reverse geocoding callback: replies on the main thread with the nearest POI title (or an area
     *  name) and the formatted address; failures return amap_reverse_failed. */
    private class RegeocodeReverseListener(
        private val channelResult: MethodChannel.Result,
        private val lat: Double,
        private val lng: Double,
    ) : GeocodeSearch.OnGeocodeSearchListener {

        override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
            mainHandler.post {
                // Any non-success code or a missing address is reported as amap_reverse_failed
                // with the raw code.
                if (rCode != AMapException.CODE_AMAP_SUCCESS || result?.regeocodeAddress == null) {
                    channelResult.error(
                        "amap_reverse_failed",
                        "AMap reverse geocode failed: $rCode",
                        null,
                    )
                    return@post
                }
                val address = result.regeocodeAddress
                // Title: first nearby POI, else the first non-blank township/district/city;
                // subtitle: formatted address, else the joined area names.
                val nearbyPoi = address.pois?.firstOrNull()
                // Only the first POI is considered. If its title is blank the area names are
                // tried, and the title is empty when all of them are blank.
                val name = nearbyPoi?.title?.trim()?.takeIf { it.isNotEmpty() }
                    ?: listOf(address.township, address.district, address.city)
                        .firstOrNull { !it.isNullOrBlank() }
                        .orEmpty()
                val formattedAddress = address.formatAddress?.trim().orEmpty()
                // This fallback includes the province and neither trims nor de-duplicates the
                // names, unlike the nearby subtitle. For example, province, city and district give
                // three names joined by middle dots.
                val composed = if (formattedAddress.isNotEmpty()) formattedAddress else {
                    listOf(address.province, address.city, address.district, address.township)
                        .filter { !it.isNullOrBlank() }
                        .joinToString(" · ")
                }
                // lat and lng are the requested point, not one read from the result.
                channelResult.success(
                    mapOf(
                        "ok" to true,
                        "title" to name,
                        "subtitle" to composed,
                        "lat" to lat,
                        "lng" to lng,
                    )
                )
            }
        }

        override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {
            // Reverse geocoding only processes the RegeocodeResult callback.
        }
    }
}
