/* Stand-in for the MapLibre Android SDK (a renderer): the MapLibre entry point. It only keeps the
   application context; nothing native is loaded. */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
  companion object {
    /** The last instance handed out, or null before the first getInstance. */
    @JvmStatic
    var instance: MapLibre? = null
      private set

    /** How many times getInstance ran. */
    @JvmStatic
    var getInstanceCount: Int = 0
      private set

    @JvmStatic
    fun getInstance(context: Context): MapLibre {
      getInstanceCount += 1
      val current = instance ?: MapLibre(context).also { instance = it }
      return current
    }

    /** Clears the kept instance, for tests. */
    @JvmStatic
    fun reset() {
      instance = null
      getInstanceCount = 0
    }
  }
}
