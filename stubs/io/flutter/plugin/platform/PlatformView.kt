/* Stand-in for Flutter's platform view types: a view, its factory and the registry of factories. */
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
  fun getView(): View

  fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec) {
  abstract fun create(context: Context?, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
  private val factories = HashMap<String, PlatformViewFactory>()

  fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
    factories.putIfAbsent(viewTypeId, factory) == null

  /** What the engine does when Dart builds a view of this type. */
  fun createView(viewTypeId: String, context: Context, viewId: Int, args: Any?): PlatformView =
    factories.getValue(viewTypeId).create(context, viewId, args)
}
