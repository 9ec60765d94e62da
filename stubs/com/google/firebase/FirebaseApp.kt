/*
 * Stand-in for Firebase's FirebaseApp (Google's servers and Play services can't be had here):
 * it keeps the initialized apps of this process, by name.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context, val name: String, val options: FirebaseOptions) {
  companion object {
    const val DEFAULT_APP_NAME = "[DEFAULT]"
    private val apps = LinkedHashMap<String, FirebaseApp>()

    @JvmStatic
    fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.values.toList() }

    @JvmStatic
    fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp = synchronized(apps) {
      check(!apps.containsKey(DEFAULT_APP_NAME)) { "FirebaseApp name $DEFAULT_APP_NAME already exists!" }
      FirebaseApp(context.applicationContext, DEFAULT_APP_NAME, options).also { apps[DEFAULT_APP_NAME] = it }
    }

    @JvmStatic
    fun getInstance(): FirebaseApp = synchronized(apps) {
      apps[DEFAULT_APP_NAME] ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")
    }
  }
}
