/* Stand-in for JPush's NotificationMessage: the notification JPush showed, with its extras JSON. */
package cn.jpush.android.api

class NotificationMessage(
  @JvmField var notificationId: Int = 0,
  @JvmField var notificationTitle: String? = null,
  @JvmField var notificationContent: String? = null,
  @JvmField var notificationExtras: String? = null,
)
