/* Stand-in for the MapLibre Android SDK (a renderer): map UI settings under their minified setter
   names. Each setter stores its value in a plain field; the field names are this stand-in's reading
   of what the setters mean (h0/l0/e0 gestures, i0/Z further toggles, H/I/J attribution). */
package org.maplibre.android.maps

class UiSettings {
  /** Set by h0. */
  @JvmField var scrollGesturesEnabled: Boolean = true
  /** Set by l0. */
  @JvmField var zoomGesturesEnabled: Boolean = true
  /** Set by e0. */
  @JvmField var rotateGesturesEnabled: Boolean = true
  /** Set by i0. */
  @JvmField var tiltGesturesEnabled: Boolean = true
  /** Set by Z. */
  @JvmField var compassEnabled: Boolean = true
  /** Set by H. */
  @JvmField var attributionEnabled: Boolean = true
  /** Set by I (a Gravity value); -1 until set. */
  @JvmField var attributionGravity: Int = -1
  /** Set by J as left, top, right, bottom in pixels; null until set. */
  @JvmField var attributionMargins: IntArray? = null

  fun h0(enabled: Boolean) {
    scrollGesturesEnabled = enabled
  }

  fun l0(enabled: Boolean) {
    zoomGesturesEnabled = enabled
  }

  fun e0(enabled: Boolean) {
    rotateGesturesEnabled = enabled
  }

  fun i0(enabled: Boolean) {
    tiltGesturesEnabled = enabled
  }

  fun Z(enabled: Boolean) {
    compassEnabled = enabled
  }

  fun H(enabled: Boolean) {
    attributionEnabled = enabled
  }

  fun I(gravity: Int) {
    attributionGravity = gravity
  }

  fun J(left: Int, top: Int, right: Int, bottom: Int) {
    attributionMargins = intArrayOf(left, top, right, bottom)
  }
}
