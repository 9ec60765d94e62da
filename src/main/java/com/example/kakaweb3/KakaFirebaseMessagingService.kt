/*
 * Handles Firebase Cloud Messaging pushes and token refreshes for the app. Each push goes first to
 * NativeCallStore, and a push it claims goes no further. Any other push is flattened into one
 * string map and sent through MainThreadInvoker as "foregroundMessage". A refreshed token is saved
 * to private preferences and then sent as "tokenRefreshed". onCreate retires legacy topics before
 * it initializes Firebase.
 */
package com.example.kakaweb3

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.LinkedHashMap

class KakaFirebaseMessagingService : FirebaseMessagingService() {
    override fun onCreate() {
        FcmTopicRetire.retireLegacyTopics(this)
        FirebaseInitializer.ensureInitialized(this)
        super.onCreate()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data: Map<String, String> = message.data
        val title = message.notification?.title
        val body = message.notification?.body
        // A true result means native call handling consumed the push, so Firebase is not
        // initialized here and nothing is dispatched.
        if (NativeCallStore.handleIncomingPush(this, data, title, body, "fcm")) {
            return
        }
        FirebaseInitializer.ensureInitialized(this)
        super.onMessageReceived(message)
        val merged = LinkedHashMap<String, String>()
        merged.putAll(message.data)
        // These keys are written after putAll, so notification fields and the message id replace
        // any data entries that use the same key names.
        message.notification?.title?.let { merged["__title"] = it }
        message.notification?.body?.let { merged["__body"] = it }
        message.messageId?.let { merged["google.message_id"] = it }
        MainThreadInvoker.dispatch("foregroundMessage", merged)
    }

    override fun onNewToken(token: String) {
        FirebaseInitializer.ensureInitialized(this)
        super.onNewToken(token)
        getSharedPreferences("kaka_push_native", Context.MODE_PRIVATE)
            .edit()
            .putString("last_fcm_token", token)
            .apply()
        MainThreadInvoker.dispatch("tokenRefreshed", token)
    }
}
