/* Stand-in for Firebase's FirebaseOptions: the app's Firebase project settings. */
package com.google.firebase

class FirebaseOptions private constructor(
  val applicationId: String,
  val apiKey: String?,
  val projectId: String?,
  val gcmSenderId: String?,
) {
  /**
   * Firebase's builder also sets a database URL, storage bucket and tracking id; this stub has
   * none of them.
   */
  class Builder {
    private var applicationId = ""
    private var apiKey: String? = null
    private var projectId: String? = null
    private var gcmSenderId: String? = null

    fun setApplicationId(value: String) = apply { applicationId = value }

    fun setApiKey(value: String) = apply { apiKey = value }

    fun setProjectId(value: String) = apply { projectId = value }

    fun setGcmSenderId(value: String) = apply { gcmSenderId = value }

    fun build(): FirebaseOptions {
      require(applicationId.isNotBlank()) { "ApplicationId must be set." }
      return FirebaseOptions(applicationId, apiKey, projectId, gcmSenderId)
    }
  }
}
