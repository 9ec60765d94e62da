/* Stand-in for the MapLibre Android SDK (a renderer): map options; only texture mode is kept. */
package org.maplibre.android.maps

import android.content.Context
import android.util.AttributeSet

class MapLibreMapOptions {
  var textureMode: Boolean = false
    private set

  fun textureMode(enabled: Boolean): MapLibreMapOptions {
    textureMode = enabled
    return this
  }

  companion object {
    @JvmStatic
    @JvmOverloads
    fun createFromAttributes(context: Context, attrs: AttributeSet? = null): MapLibreMapOptions =
      MapLibreMapOptions()
  }
}
