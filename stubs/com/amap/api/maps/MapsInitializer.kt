/* Stand-in for the AMap maps SDK (a renderer): takes the privacy choices passed to the map SDK; the
 * stand-in asks for no consent, so they are accepted and not enforced. */
package com.amap.api.maps

import android.content.Context

object MapsInitializer {
  @JvmStatic
  fun updatePrivacyShow(context: Context?, isContains: Boolean, isShow: Boolean) {}

  @JvmStatic
  fun updatePrivacyAgree(context: Context?, isAgree: Boolean) {}
}
