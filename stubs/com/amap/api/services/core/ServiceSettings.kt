/* Stand-in for the AMap search SDK: the search settings singleton and the privacy choices passed to the
 * search SDK. The language is kept but the stand-in's places have one (Chinese) name each. */
package com.amap.api.services.core

import android.content.Context

class ServiceSettings private constructor() {
  @Volatile
  var language: String = "zh-CN"

  companion object {
    private val instance = ServiceSettings()

    @Volatile
    @JvmStatic
    var isPrivacyShown: Boolean = false
      private set
    @Volatile
    @JvmStatic
    var isPrivacyContained: Boolean = false
      private set
    @Volatile
    @JvmStatic
    var isPrivacyAgreed: Boolean = false
      private set

    @JvmStatic
    fun getInstance(): ServiceSettings = instance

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
}
