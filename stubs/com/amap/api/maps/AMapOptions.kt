/* Stand-in for the AMap maps SDK (a renderer): option constants for a map. */
package com.amap.api.maps

class AMapOptions {
  companion object {
    const val LOGO_POSITION_BOTTOM_LEFT = 0
  }
}
