/* Stand-in for the AMap maps SDK (a renderer): records the privacy choices passed to the map SDK. */
package com.amap.api.maps

import android.content.Context

object MapsInitializer {
  @Volatile
  var isPrivacyShown: Boolean = false
    private set
  @Volatile
  var isPrivacyContained: Boolean = false
    private set
  @Volatile
  var isPrivacyAgreed: Boolean = false
    private set

  @JvmStatic
  fun updatePrivacyShow(context: Context?, isContains: Boolean, isShow: Boolean) {
    isPrivacyContained = isContains
    isPrivacyShown = isShow
  }

  @JvmStatic
  fun updatePrivacyAgree(context: Context?, isAgree: Boolean) {
    isPrivacyAgreed = isAgree
  }
}
