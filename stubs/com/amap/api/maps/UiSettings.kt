/* Stand-in for the AMap maps SDK (a renderer): the on-map controls and gestures, kept as plain flags. */
package com.amap.api.maps

class UiSettings internal constructor() {
  var isZoomControlsEnabled: Boolean = true
  var isCompassEnabled: Boolean = false
  var isScaleControlsEnabled: Boolean = false
  var isScrollGesturesEnabled: Boolean = true
  var isZoomGesturesEnabled: Boolean = true
  var isRotateGesturesEnabled: Boolean = true
  var isTiltGesturesEnabled: Boolean = true

  private var logoPositionValue = AMapOptions.LOGO_POSITION_BOTTOM_LEFT
  private var logoLeftMarginValue = -1
  private var logoBottomMarginValue = -1

  /** The logo position last set; -1 margins mean the map's own default margin. */
  val logoPosition: Int get() = logoPositionValue
  val logoLeftMargin: Int get() = logoLeftMarginValue
  val logoBottomMargin: Int get() = logoBottomMarginValue

  fun setLogoPosition(position: Int) {
    logoPositionValue = position
  }

  fun setLogoLeftMargin(margin: Int) {
    logoLeftMarginValue = margin
  }

  fun setLogoBottomMargin(margin: Int) {
    logoBottomMarginValue = margin
  }
}
