/* Stand-in for the MapLibre Android SDK (a renderer): a loaded style. Nothing is fetched; the style
   only carries the URL it was asked for. */
package org.maplibre.android.maps

class Style(val url: String) {
  fun interface OnStyleLoaded {
    fun onStyleLoaded(style: Style)
  }
}
