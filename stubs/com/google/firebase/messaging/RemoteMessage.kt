/* Stand-in for Firebase's RemoteMessage: a push's data, its notification part and its id. */
package com.google.firebase.messaging

class RemoteMessage(
  val data: Map<String, String>,
  val notification: Notification? = null,
  val messageId: String? = null,
) {
  class Notification(val title: String?, val body: String?)
}
