/*
 * Stand-in for Firebase's FirebaseMessagingService: the service whose callbacks the messaging SDK
 * calls when a message or a new token arrives.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  open fun onMessageReceived(message: RemoteMessage) {}

  open fun onNewToken(token: String) {}
}
