/*
 * Creates one MapLibrePlatformView for each Flutter request, decoding creation params with the
 * standard message codec.
 */
package com.example.kakaweb3

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class MapLibreViewFactory(
    private val appContext: Context,
    private val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(
        context: Context?,
        viewId: Int,
        args: Any?,
    ): PlatformView {
        // Params that are not a map become empty, so the map is built with no camera target; a
        // null context falls back to the application context.
        @Suppress("UNCHECKED_CAST")
        val params = args as? Map<String, Any?> ?: emptyMap()
        return MapLibrePlatformView(
            context = context ?: appContext,
            messenger = messenger,
            viewId = viewId,
            params = params,
        )
    }
}
