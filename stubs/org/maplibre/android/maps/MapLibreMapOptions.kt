/* Stand-in for the MapLibre Android SDK (a renderer): map options; only texture mode is kept. */
package org.maplibre.android.maps

import android.content.Context

class MapLibreMapOptions {
  var textureMode = false
    private set

  fun textureMode(enabled: Boolean): MapLibreMapOptions = apply { textureMode = enabled }

  companion object {
    @JvmStatic
    fun createFromAttributes(context: Context): MapLibreMapOptions = MapLibreMapOptions()
  }
}
