/*
 * Initializes the default FirebaseApp from options built in code, but only when no FirebaseApp
 * exists yet, so calls after a successful one return at once.
 */
package com.example.kakaweb3

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * Firebase 初始化保护模块
 * 尚无 FirebaseApp 时使用内置配置初始化。
 */
object FirebaseInitializer {
    @JvmStatic
    fun ensureInitialized(context: Context) {
        // The application context is used so the Firebase app is not bound to whatever short-lived
        // Context the caller passed.
        val appContext = context.applicationContext
        // Any app that already exists, however it was created, skips building these options.
        if (FirebaseApp.getApps(appContext).isNotEmpty()) return

        val options = FirebaseOptions.Builder()
            .setApplicationId("YOUR_FIREBASE_APP_ID")
            .setApiKey("YOUR_FIREBASE_API_KEY")
            .setProjectId("YOUR_FIREBASE_PROJECT_ID")
            .setGcmSenderId("YOUR_GCM_SENDER_ID")
            .build()
        FirebaseApp.initializeApp(appContext, options)
    }
}
