/* Stand-in for the MapLibre Android SDK (a renderer): the MapLibre entry point. It only keeps the
   application context; nothing native is loaded. */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
  companion object {
    private var instance: MapLibre? = null

    @JvmStatic
    @Synchronized
    fun getInstance(context: Context): MapLibre = instance ?: MapLibre(context).also { instance = it }
  }
}
