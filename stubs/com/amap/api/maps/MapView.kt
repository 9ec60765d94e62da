/* Stand-in for the AMap maps SDK (a renderer): the map view. It is an empty FrameLayout that owns an AMap
 * and follows the host's lifecycle calls. */
package com.amap.api.maps

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
  val map: AMap = AMap()

  var isCreated: Boolean = false
    private set
  var isResumed: Boolean = false
    private set
  var isDestroyed: Boolean = false
    private set

  fun onCreate(savedInstanceState: Bundle?) {
    isCreated = true
  }

  fun onResume() {
    if (!isDestroyed) isResumed = true
  }

  fun onPause() {
    isResumed = false
  }

  fun onDestroy() {
    isResumed = false
    isDestroyed = true
  }
}
