/*
 * Stand-in for Firebase Cloud Messaging (its tokens need Google's servers and Play services): it
 * needs an initialized default FirebaseApp, issues a token for this install and keeps it in the
 * app's private storage until deleteToken.
 */
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
  private val preferences get() = context.getSharedPreferences("firebase_messaging_standin", Context.MODE_PRIVATE)

  val token: Task<String>
    get() = Task.of {
      synchronized(FirebaseMessaging::class.java) {
        preferences.getString("token", null) ?: (UUID.randomUUID().toString() + ":fcm").also {
          preferences.edit().putString("token", it).commit()
        }
      }
    }

  fun deleteToken(): Task<Void?> = Task.of {
    preferences.edit().remove("token").commit()
    null
  }

  companion object {
    @JvmStatic
    fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.getInstance().applicationContext)
  }
}
