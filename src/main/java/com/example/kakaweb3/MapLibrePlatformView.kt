/*
 * Hosts a MapLibre map inside a Flutter platform view, with a per-view method channel for
 * moveCamera calls in and cameraIdle messages out. The constructor validates the initial point
 * into cameraTarget and registers the handler. It then builds the map view and waits
 * asynchronously for the map and then its style; only after the style loads is the latest
 * cameraTarget applied, with markerTitle for non-interactive views. Every callback checks the
 * disposed and destroyed flags and the generation counter, and teardown bumps generation, so
 * callbacks that fire later do nothing.
 */
package com.example.kakaweb3

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import j6.h_2
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView

class MapLibrePlatformView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    params: Map<String, Any?>,
) : PlatformView {
    private val container = FrameLayout(context)
    private val channel = MethodChannel(
        messenger,
        "com.kakaweb3.app/maplibre_view_candidate_$viewId",
    )
    private var mapView: MapView? = null
    private var map: MapLibreMap? = null
    /**
     * Latitude, longitude and zoom to show; null when the initial point is missing or invalid, in
     * which case the style load applies nothing.
     */
    private var cameraTarget: Triple<Double, Double, Double>? = null
    private var disposed = false
    private var destroyed = false
    private var created = false
    private var started = false
    private var resumed = false
    /**
     * Changed only by dispose and releaseMap; async callbacks compare it with the value captured
     * before getMapAsync and stop on any mismatch.
     */
    private var generation = 0

    init {
        val lat = (params["lat"] as? Number)?.toDouble()
        val lng = (params["lng"] as? Number)?.toDouble()
        val zoom = ((params["zoom"] as? Number)?.toDouble() ?: 16.0)
            .coerceIn(3.0, 20.0)
        val interactive = params["interactive"] as? Boolean ?: false
        val markerTitle = params["markerTitle"]?.toString().orEmpty()
        // A point out of range, such as latitude 95 or a NaN longitude, is dropped here, yet the
        // map is still created without a camera target.
        cameraTarget = if (lat != null && lng != null && isValidCoordinate(lat, lng)) {
            Triple(lat, lng, zoom)
        } else {
            null
        }
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "moveCamera" -> {
                    val args = call.arguments as? Map<String, Any?>
                    val moveLat = (args?.get("lat") as? Number)?.toDouble()
                    val moveLng = (args?.get("lng") as? Number)?.toDouble()
                    val moveZoom = ((args?.get("zoom") as? Number)?.toDouble() ?: 16.0)
                        .coerceIn(3.0, 20.0)
                    // Before the map is ready, map is null, so a valid call only stores the target
                    // and still answers true.
                    if (
                        moveLat == null ||
                        moveLng == null ||
                        !isValidCoordinate(moveLat, moveLng) ||
                        disposed
                    ) {
                        result.success(false)
                    } else {
                        // The target is kept so a later style load can apply it.
                        cameraTarget = Triple(moveLat, moveLng, moveZoom)
                        map?.d(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(moveLat, moveLng),
                                moveZoom,
                            ),
                        )
                        result.success(true)
                    }
                }
                else -> result.notImplemented()
            }
        }

        try {
            // MapLibre must be initialised with getInstance before a MapView is created.
            MapLibre.getInstance(context.applicationContext)
            val options = MapLibreMapOptions.createFromAttributes(context).textureMode(true)
            val createdMapView = MapView(context, options)
            mapView = createdMapView
            container.addView(
                createdMapView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
            createdMapView.A(Bundle())
            // Each lifecycle flag is set only after its call returns, here and for started and
            // resumed below, so when a later step throws, releaseMap undoes only the steps that
            // completed.
            created = true
            val generationAtStart = generation
            createdMapView.getMapAsync { readyMap ->
                if (disposed || destroyed) return@getMapAsync
                if (generationAtStart != generation) return@getMapAsync
                map = readyMap
                val density = context.resources.displayMetrics.density
                val scaledDensity = context.resources.displayMetrics.scaledDensity
                readyMap.p().apply {
                    h0(interactive)
                    l0(interactive)
                    e0(interactive)
                    i0(false)
                    Z(false)
                    H(true)
                    I(
                        android.view.Gravity.BOTTOM or
                            android.view.Gravity.START,
                    )
                    J(dpToPx(density, 8), 0, 0, dpToPx(density, 8))
                }
                // If no view carries this tag the block is skipped; otherwise its image is
                // replaced by a drawn letter i.
                createdMapView.findViewWithTag<android.widget.ImageView>("attrView")
                    ?.let { info ->
                        val infoSizePx = dpToPx(density, 36).coerceAtLeast(1)
                        val infoBitmap = android.graphics.Bitmap.createBitmap(
                            infoSizePx,
                            infoSizePx,
                            android.graphics.Bitmap.Config.ARGB_8888,
                        )
                        val infoPaint = android.graphics.Paint(
                            android.graphics.Paint.ANTI_ALIAS_FLAG,
                        ).apply {
                            color = android.graphics.Color.rgb(38, 145, 166)
                            textSize = 16f * scaledDensity
                            textAlign = android.graphics.Paint.Align.CENTER
                            typeface = android.graphics.Typeface.create(
                                android.graphics.Typeface.DEFAULT,
                                android.graphics.Typeface.BOLD,
                            )
                        }
                        val infoMetrics = infoPaint.fontMetrics
                        // The baseline centres the glyph vertically: ascent is negative, so with
                        // size 54, ascent -22 and descent 6 it is (54 + 22 - 6) / 2 = 35.
                        android.graphics.Canvas(infoBitmap).drawText(
                            "i",
                            infoSizePx / 2f,
                            (
                                infoSizePx -
                                    infoMetrics.ascent -
                                    infoMetrics.descent
                                ) / 2f,
                            infoPaint,
                        )
                        info.setImageBitmap(infoBitmap)
                    }
                // The style loads asynchronously, so the checks are repeated here. The target is
                // read at load time, so a moveCamera made during loading wins over the initial
                // params.
                readyMap.setStyle("https://tiles.openfreemap.org/styles/liberty") { _ ->
                    if (disposed || destroyed) return@setStyle
                    if (generationAtStart != generation) return@setStyle
                    val target = cameraTarget ?: return@setStyle
                    val targetLat = target.first
                    val targetLng = target.second
                    val targetZoom = target.third
                    readyMap.u(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(targetLat, targetLng),
                            targetZoom,
                        ),
                    )
                    if (!interactive) {
                        val markerOptions = h_2()
                            .d(LatLng(targetLat, targetLng))
                            .f(markerTitle)
                        readyMap.a(markerOptions)
                    }
                }
                if (interactive) {
                    readyMap.b {
                        if (disposed || destroyed) return@b
                        if (generationAtStart != generation) return@b
                        // Nothing is sent when the target is null or either coordinate is not
                        // finite, so Flutter only receives usable numbers.
                        val target = readyMap.h().target ?: return@b
                        if (
                            !target.a().isFinite() ||
                            !target.b().isFinite()
                        ) {
                            return@b
                        }
                        channel.invokeMethod(
                            "cameraIdle",
                            mutableMapOf(
                                "lat" to target.a(),
                                "lng" to target.b(),
                            ),
                        )
                    }
                }
            }
            createdMapView.E()
            started = true
            createdMapView.D()
            resumed = true
        } catch (e: Exception) {
            // releaseMap sets destroyed, so a later dispose skips it and only clears the handler.
            releaseMap()
            container.addView(
                TextView(context).apply {
                    text = "Map unavailable"
                },
            )
        }
    }

    override fun getView(): android.view.View = container

    /**
     * A second call returns at once; the generation bump stops pending callbacks before the map is
     * released.
     */
    override fun dispose() {
        if (disposed) return
        disposed = true
        generation += 1
        channel.setMethodCallHandler(null)
        releaseMap()
    }

    /**
     * Runs at most once because of destroyed. The three calls undo the constructor's steps in
     * reverse order; each flag is cleared before its call, and each call has its own try, so one
     * failure does not skip the rest.
     */
    private fun releaseMap() {
        if (destroyed) return
        destroyed = true
        generation += 1
        val createdMapView = mapView
        map = null
        mapView = null
        if (createdMapView != null) {
            if (resumed) {
                resumed = false
                try {
                    createdMapView.C()
                } catch (e: Exception) {
                }
            }
            if (started) {
                started = false
                try {
                    createdMapView.F()
                } catch (e: Exception) {
                }
            }
            if (created) {
                created = false
                try {
                    createdMapView.B()
                } catch (e: Exception) {
                }
            }
        }
        container.removeAllViews()
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 3 dp at density 1.5 is 4.5,
     * plus 0.5 gives 5, where plain truncation would give 4.
     */
    private fun dpToPx(density: Float, value: Int): Int =
        (value * density + 0.5f).toInt()

    /**
     * Rejects NaN and infinities as well as points outside latitude -90..90 and longitude
     * -180..180; the bounds themselves are accepted.
     */
    private fun isValidCoordinate(lat: Double, lng: Double): Boolean =
        lat.isFinite() &&
            lng.isFinite() &&
            lat in -90.0..90.0 &&
            lng in -180.0..180.0
}
