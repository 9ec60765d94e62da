/* Stand-in for the AMap maps SDK (a renderer): the map view. It is an empty FrameLayout that owns an AMap
 * and accepts the host's lifecycle calls. */
package com.amap.api.maps

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout

class MapView(context: Context) : FrameLayout(context) {
  val map: AMap = AMap()

  fun onCreate(savedInstanceState: Bundle?) {}

  fun onResume() {}

  fun onPause() {}

  fun onDestroy() {}
}
