/*
 * Hosts a native AMap view inside a Flutter platform view, with a method channel named per view id
 * so each embedded map is addressed separately. The constructor registers the channel handler. It
 * then reads lat, lng, zoom, interactive and markerTitle from the creation params and builds the
 * map, or shows placeholder text when the point or the map is unavailable. Flutter may call
 * moveCamera, and interactive maps send cameraIdle back when a camera move ends. dispose releases
 * the map held in mapView.
 */
package com.example.kakaweb3

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapOptions
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class AMapPlatformView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    params: Map<String, Any?>,
) : PlatformView {
    private val container = FrameLayout(context)
    private val channel = MethodChannel(
        messenger,
        "com.kakaweb3.app/amap_view_$viewId",
    )
    private var mapView: MapView? = null

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "moveCamera" -> {
                    // Arguments that are not a map read as null, so the call answers false.
                    val args = call.arguments as? Map<String, Any?>
                    val lat = (args?.get("lat") as? Number)?.toDouble()
                    val lng = (args?.get("lng") as? Number)?.toDouble()
                    // Zoom defaults to 16 and is clamped to 3..20, so 25 becomes 20 and 1 becomes
                    // 3; the initial camera below uses the same rule.
                    val zoom = ((args?.get("zoom") as? Number)?.toFloat() ?: 16f)
                        .coerceIn(3f, 20f)
                    val amap = mapView?.map
                    // Missing or non-numeric coordinates answer false rather than an error, and so
                    // does a missing map, when the initial point was missing or the view was
                    // disposed.
                    if (lat == null || lng == null || amap == null) {
                        result.success(false)
                    } else {
                        amap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(lat, lng),
                                zoom,
                            ),
                        )
                        result.success(true)
                    }
                }
                else -> result.notImplemented()
            }
        }

        val lat = (params["lat"] as? Number)?.toDouble()
        val lng = (params["lng"] as? Number)?.toDouble()
        val zoom = ((params["zoom"] as? Number)?.toFloat() ?: 16f)
            .coerceIn(3f, 20f)
        val interactive = params["interactive"] as? Boolean ?: false
        // A missing title becomes an empty string, and surrounding whitespace is dropped.
        val markerTitle = params["markerTitle"]?.toString().orEmpty().trim()

        if (lat == null || lng == null) {
            container.addView(
                TextView(context).apply {
                    text = "Map point unavailable"
                },
            )
        } else {
            try {
                val view = MapView(context)
                mapView = view
                // onCreate and onResume are each called once, with an empty Bundle as saved state;
                // dispose makes the matching onPause and onDestroy calls.
                view.onCreate(Bundle())
                view.onResume()
                container.addView(
                    view,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    ),
                )
                val amap = view.map
                // Gestures and the scale bar follow the interactive flag, so a non-interactive map
                // cannot be panned or zoomed; zoom buttons, compass and tilt stay off in both
                // modes.
                amap.uiSettings.apply {
                    isZoomControlsEnabled = false
                    isCompassEnabled = false
                    isScaleControlsEnabled = interactive
                    setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_LEFT)
                    setLogoLeftMargin(0)
                    setLogoBottomMargin(0)
                    isScrollGesturesEnabled = interactive
                    isZoomGesturesEnabled = interactive
                    isRotateGesturesEnabled = interactive
                    isTiltGesturesEnabled = false
                }
                amap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(lat, lng),
                        zoom,
                    ),
                )
                // Non-interactive maps pin the point with a marker; interactive ones report camera
                // moves instead.
                if (!interactive) {
                    amap.addMarker(
                        MarkerOptions()
                            .position(LatLng(lat, lng))
                            .title(markerTitle),
                    )
                } else {
                    amap.setOnCameraChangeListener(
                        object : AMap.OnCameraChangeListener {
                            override fun onCameraChange(
                                position: CameraPosition?,
                            ) = Unit

                            // Only the end of a move is reported, so a drag sends one cameraIdle
                            // with its final centre; a null position or target sends nothing.
                            override fun onCameraChangeFinish(
                                position: CameraPosition?,
                            ) {
                                val target = position?.target ?: return
                                channel.invokeMethod(
                                    "cameraIdle",
                                    mutableMapOf(
                                        "lat" to target.latitude,
                                        "lng" to target.longitude,
                                    ),
                                )
                            }
                        },
                    )
                }
            } catch (error: Throwable) {
                // Removes the MapView if it was already added, so only the fallback text remains.
                container.removeAllViews()
                container.addView(
                    TextView(context).apply {
                        text = "Map unavailable"
                    },
                )
            }
        }
    }

    override fun getView(): android.view.View = container

    /**
     * Each step has its own try so that one failure does not skip the rest. The handler is removed
     * first so no further moveCamera reaches this view.
     */
    override fun dispose() {
        try {
            channel.setMethodCallHandler(null)
        } catch (e: Throwable) {
        }
        try {
            mapView?.onPause()
        } catch (e: Throwable) {
        }
        try {
            mapView?.onDestroy()
        } catch (e: Throwable) {
        }
        mapView = null
        container.removeAllViews()
    }
}
