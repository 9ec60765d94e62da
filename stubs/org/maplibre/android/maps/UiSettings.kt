/* Stand-in for the MapLibre Android SDK (a renderer): map UI settings under their minified setter
   names; h0 scroll, l0 zoom and e0 rotate gestures are kept, the other setters are accepted. */
package org.maplibre.android.maps

class UiSettings {
  var scrollGesturesEnabled = true
  var zoomGesturesEnabled = true
  var rotateGesturesEnabled = true

  fun h0(enabled: Boolean) {
    scrollGesturesEnabled = enabled
  }

  fun l0(enabled: Boolean) {
    zoomGesturesEnabled = enabled
  }

  fun e0(enabled: Boolean) {
    rotateGesturesEnabled = enabled
  }

  fun i0(enabled: Boolean) {}

  fun Z(enabled: Boolean) {}

  fun H(enabled: Boolean) {}

  fun I(gravity: Int) {}

  fun J(left: Int, top: Int, right: Int, bottom: Int) {}
}
