/*
 * Stand-in for the JPush SDK (registration and delivery need JPush's servers and device
 * libraries): init issues a registration id for this install and keeps it; getRegistrationID
 * returns it, empty before init; clearNotificationById cancels that notification.
 */
package cn.jpush.android.api

import android.app.NotificationManager
import android.content.Context
import java.util.UUID

object JPushInterface {
  @Volatile
  private var initialized = false

  private fun preferences(context: Context) =
    context.applicationContext.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE)

  @JvmStatic
  fun setDebugMode(debug: Boolean) {}

  @JvmStatic
  @Synchronized
  fun init(context: Context) {
    val preferences = preferences(context)
    if (preferences.getString("registration_id", null) == null) {
      preferences.edit().putString("registration_id", UUID.randomUUID().toString().replace("-", "").take(19)).commit()
    }
    initialized = true
  }

  @JvmStatic
  fun getPushStatus(context: Context): Boolean = initialized

  @JvmStatic
  fun getRegistrationID(context: Context): String =
    if (initialized) preferences(context).getString("registration_id", "").orEmpty() else ""

  @JvmStatic
  fun clearNotificationById(context: Context, notificationId: Int) {
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId)
  }
}
