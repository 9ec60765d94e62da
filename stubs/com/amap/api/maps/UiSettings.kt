/* Stand-in for the AMap maps SDK (a renderer): the on-map controls and gestures, kept as plain flags;
 * the logo setters are accepted (nothing is drawn). */
package com.amap.api.maps

class UiSettings internal constructor() {
  var isZoomControlsEnabled: Boolean = true
  var isCompassEnabled: Boolean = false
  var isScaleControlsEnabled: Boolean = false
  var isScrollGesturesEnabled: Boolean = true
  var isZoomGesturesEnabled: Boolean = true
  var isRotateGesturesEnabled: Boolean = true
  var isTiltGesturesEnabled: Boolean = true

  fun setLogoPosition(position: Int) {}

  fun setLogoLeftMargin(margin: Int) {}

  fun setLogoBottomMargin(margin: Int) {}
}
