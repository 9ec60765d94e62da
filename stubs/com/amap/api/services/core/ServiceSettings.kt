/* Stand-in for the AMap search SDK: the search settings singleton and the privacy choices passed to the
 * search SDK (accepted, not enforced). The language is kept but the stand-in's places have one (Chinese)
 * name each. */
package com.amap.api.services.core

import android.content.Context

class ServiceSettings private constructor() {
  @Volatile
  var language: String = "zh-CN"

  companion object {
    private val instance = ServiceSettings()

    @JvmStatic
    fun getInstance(): ServiceSettings = instance

    @JvmStatic
    fun updatePrivacyShow(context: Context?, isContains: Boolean, isShow: Boolean) {}

    @JvmStatic
    fun updatePrivacyAgree(context: Context?, isAgree: Boolean) {}
  }
}
