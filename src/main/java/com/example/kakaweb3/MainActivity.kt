/*
 * Hosts the Flutter screen and connects two method channels to it. The push channel handles
 * notification permission, FCM tokens, JPush setup and the notification that launched the app. The
 * deep-link channel handles links from the launch intent and from later intents. Links and push
 * payloads read from intents are kept in fields until Dart asks for them or a channel exists, then
 * cleared so each is delivered once. configureFlutterEngine wires the channels, view factories and
 * overlay, and cleanUpFlutterEngine unhooks them. A permission request keeps its Dart result until
 * onRequestPermissionsResult answers it.
 */
package com.example.kakaweb3

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

class MainActivity : FlutterActivity() {
  /**
   * Dart result of the one permission request in progress; while it is set, further requests get
   * an error, and onRequestPermissionsResult answers and clears it.
   */
  private var pendingPermissionResult: MethodChannel.Result? = null
  /**
   * Push payload of the intent that opened the activity; getInitialMessage returns it once and
   * clears it.
   */
  private var initialMessage: Map<String, Any?>? = null
  /**
   * Link captured before Dart asked or before the deep-link channel existed; getInitialLink
   * prefers it over the current intent, then clears it.
   */
  private var pendingDeepLink: String? = null
  // Last link handed to Dart, so the same link is not delivered twice.
  private var lastDeepLink: String? = null
  /**
   * Null before configureFlutterEngine and after cleanup; onNewIntent uses this to decide between
   * sending a link now and parking it.
   */
  private var deepLinkChannel: MethodChannel? = null
  private val pushChannelName = "com.kakaweb3.app/push"
  private val deepLinkChannelName = "com.kakaweb3.app/deeplink"
  /**
   * Checked in onRequestPermissionsResult so results of other permission requests are ignored.
   */
  private val permissionRequestCode = 1059

  override fun onCreate(savedInstanceState: Bundle?) {
    FcmTopicRetire.retireLegacyTopics(this)
    FirebaseInitializer.ensureInitialized(this)
    captureIntentMessage(intent)
    captureIntentLink(intent, "on_create_pre_super")
    super.onCreate(savedInstanceState)
    captureIntentLink(intent, "on_create_post_super")
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later reads of intent, such as in getInitialLink, see this intent instead of
    // the launch one.
    setIntent(intent)
    extractDeepLink(intent)?.takeIf { it.isNotBlank() }?.let { link ->
      Log.i("KakaDeepLink", "onNewIntent uri=$link")
      val channel = deepLinkChannel
      // With a live channel the link is sent at once and recorded in lastDeepLink, so a later
      // getInitialLink finding the same link returns null; otherwise it waits in pendingDeepLink.
      if (channel != null) {
        lastDeepLink = link
        channel.invokeMethod("deepLinkOpened", link)
      } else {
        pendingDeepLink = link
      }
    }
    extractPushData(intent)?.let { data ->
      initialMessage = data
      MainThreadInvoker.dispatch("notificationOpened", data)
      initialMessage = null
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != permissionRequestCode) {
      return
    }

    // Only the first grant result is read because one permission is requested; an empty array
    // counts as denied.
    val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
    pendingPermissionResult?.success(if (granted) "granted" else "denied")
    pendingPermissionResult = null
  }

  override fun onResume() {
    super.onResume()
    OverlayController.flushPendingAction()
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    FirebaseInitializer.ensureInitialized(this)
    super.configureFlutterEngine(flutterEngine)
    val channel = MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      pushChannelName,
    )
    MainThreadInvoker.setChannel(channel)
    deepLinkChannel = MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      deepLinkChannelName,
    )
    // Reads the current intent again so pendingDeepLink holds its link when Dart first asks; a
    // rejected or blank link leaves the field as it was.
    captureIntentLink(intent, "configure_engine")
    deepLinkChannel?.setMethodCallHandler { call, result ->
      when (call.method) {
        "getInitialLink" -> {
          var initialLink = pendingDeepLink ?: extractDeepLink(intent)
          if (initialLink == lastDeepLink) {
            initialLink = null
          }
          if (!initialLink.isNullOrBlank()) {
            lastDeepLink = initialLink
            Log.i("KakaDeepLink", "getInitialLink uri=$initialLink")
          } else {
            Log.i("KakaDeepLink", "getInitialLink empty")
          }
          // Cleared whether or not it was returned, so a later call can only fall back to the
          // intent.
          pendingDeepLink = null
          result.success(initialLink)
        }
        else -> result.notImplemented()
      }
    }
    flutterEngine.platformViewsController.registry.registerViewFactory(
      "com.kakaweb3.app/maplibre_view_candidate",
      MapLibreViewFactory(applicationContext, flutterEngine.dartExecutor.binaryMessenger),
    )
    AmapPlugin.register(applicationContext, flutterEngine.dartExecutor.binaryMessenger)
    flutterEngine.platformViewsController.registry.registerViewFactory(
      "com.kakaweb3.app/amap_view",
      AMapViewFactory(applicationContext, flutterEngine.dartExecutor.binaryMessenger),
    )
    OverlayController.attachChannel(this, flutterEngine.dartExecutor.binaryMessenger)
    channel.setMethodCallHandler { call, result ->
      when (call.method) {
        "isAvailable" -> {
          FirebaseInitializer.ensureInitialized(this)
          result.success(true)
        }
        "requestPermission" -> requestNotificationPermission(result)
        "retireLegacyGlobalTopic" -> result.success(FcmTopicRetire.retireLegacyTopics(this))
        "subscribeGlobal" -> {
          FcmTopicRetire.retireLegacyTopics(this)
          result.success(null)
        }
        "getToken" -> {
          FirebaseInitializer.ensureInitialized(this)
          // The result is answered later from the task listeners, with success or error depending
          // on how the task ends.
          FirebaseMessaging.getInstance()
            .token
            .addOnSuccessListener { token -> result.success(token) }
            .addOnFailureListener { error ->
              result.error(
                "fcm_token_failed",
                error.message ?: "FCM token failed",
                null,
              )
            }
        }
        "initializeJPush" -> {
          // Any Throwable from JPush setup becomes a jpush_init_failed error instead of escaping
          // the handler.
          try {
            result.success(KakaJPushManager.initialize(applicationContext))
          } catch (error: Throwable) {
            result.error("jpush_init_failed", error.message ?: "JPush init failed", null)
          }
        }
        "getJPushRegistrationId" -> result.success(KakaJPushManager.registrationId(applicationContext))
        "getJPushStarted" -> result.success(KakaJPushManager.isStarted())
        "deleteToken" -> {
          FirebaseInitializer.ensureInitialized(this)
          FirebaseMessaging.getInstance()
            .deleteToken()
            .addOnSuccessListener { result.success(null) }
            .addOnFailureListener { error ->
              result.error(
                "fcm_delete_failed",
                error.message ?: "FCM token delete failed",
                null,
              )
            }
        }
        "getInitialMessage" -> {
          // Read and clear, so the launch notification is handed over once.
          val value = initialMessage
          initialMessage = null
          result.success(value)
        }
        else -> result.notImplemented()
      }
    }
  }

  override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
    // Undoes the wiring from configureFlutterEngine; with deepLinkChannel null again, onNewIntent
    // parks links in pendingDeepLink.
    MainThreadInvoker.setChannel(null)
    OverlayController.detachChannel()
    deepLinkChannel?.setMethodCallHandler(null)
    deepLinkChannel = null
    super.cleanUpFlutterEngine(flutterEngine)
  }

  private fun captureIntentLink(sourceIntent: Intent?, source: String) {
    val link = extractDeepLink(sourceIntent) ?: return
    if (link.isBlank()) {
      return
    }
    // Overwrites any earlier pending link, so the newest captured link wins.
    pendingDeepLink = link
    Log.i(
      "KakaDeepLink",
      "captured source=$source action=${sourceIntent?.action ?: ""} uri=$link",
    )
  }

  private fun captureIntentMessage(sourceIntent: Intent?) {
    // Assigned even when null, so an intent without push extras clears an earlier payload.
    initialMessage = extractPushData(sourceIntent)
  }

  // Accepts only the app's custom schemes and its https link hosts.
  private fun extractDeepLink(sourceIntent: Intent?): String? {
    val data = sourceIntent?.data ?: return null
    val scheme = data.scheme?.lowercase() ?: ""
    val host = data.host?.lowercase() ?: ""
    val allowedCustom = scheme == "kaka" || scheme == "kakaweb3"
    val allowedHttps = scheme == "https" && (host == "app-links.example" || host == "www.app-links.example")
    if (!allowedCustom && !allowedHttps) {
      return null
    }
    val action = sourceIntent.action.orEmpty()
    // Actions other than VIEW are still accepted and only logged.
    if (action.isNotEmpty() && action != Intent.ACTION_VIEW) {
      Log.i("KakaDeepLink", "accepted normalized action=$action uri=$data")
    }
    return data.toString().ifBlank { null }
  }

  private fun extractPushData(sourceIntent: Intent?): Map<String, Any?>? {
    val extras = sourceIntent?.extras ?: return null
    val hasFcmKeys = extras.containsKey("google.message_id") ||
      extras.containsKey("gcm.message_id") ||
      extras.containsKey("kaka_push_source_type") ||
      extras.containsKey("source_type") ||
      extras.containsKey("type")
    val hasJPushKeys = extras.containsKey("cn.jpush.android.MSG_ID") ||
      extras.containsKey("cn.jpush.android.ALERT") ||
      extras.containsKey("cn.jpush.android.NOTIFICATION_CONTENT_TITLE") ||
      extras.containsKey("cn.jpush.android.EXTRA")
    if (!hasFcmKeys && !hasJPushKeys) {
      return null
    }

    val data = linkedMapOf<String, Any?>()
    // Only String, Number and Boolean extras are kept, numbers and booleans as text (true becomes
    // "true"); other value types are dropped.
    for (key in extras.keySet()) {
      val value = extras.get(key)
      if (value is String) {
        data[key] = value
      } else if (value is Number || value is Boolean) {
        data[key] = value.toString()
      }
    }

    // When both key sets are present the payload is treated as JPush.
    if (hasJPushKeys) {
      data["kaka_push_transport"] = "jpush"
      extras.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE")
        ?.takeIf { it.isNotBlank() }
        ?.let { data["__title"] = it }
      extras.getString("cn.jpush.android.ALERT")
        ?.takeIf { it.isNotBlank() }
        ?.let { data["__body"] = it }

      // EXTRA JSON keys are merged into the map, overwriting extras with the same name; JSON null
      // is skipped and other values become text, so {"id":5,"x":null} adds id = "5".
      val extraJson = extras.getString("cn.jpush.android.EXTRA")?.trim().orEmpty()
      if (extraJson.isNotEmpty()) {
        try {
          val json = JSONObject(extraJson)
          val keys = json.keys()
          while (keys.hasNext()) {
            val key = keys.next()
            val value = json.opt(key)
            if (value != null && value != JSONObject.NULL) {
              data[key] = if (value is String) value else value.toString()
            }
          }
        } catch (_: Throwable) {
          // Unparseable JSON is kept raw; keys copied before the failure stay in the map.
          data["jpush_extras_raw"] = extraJson
        }
      }
      return data
    }

    data["kaka_push_transport"] = "fcm"
    return data
  }

  private fun requestNotificationPermission(result: MethodChannel.Result) {
    // Below Android 13 no runtime notification permission exists, so it is reported granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      result.success("granted")
      return
    }

    val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED
    if (granted) {
      result.success("granted")
      return
    }

    // A second request is rejected instead of replacing the stored result, which would leave the
    // first caller unanswered.
    if (pendingPermissionResult != null) {
      result.error(
        "permission_in_progress",
        "Notification permission request already in progress",
        null,
      )
      return
    }

    pendingPermissionResult = result
    ActivityCompat.requestPermissions(
      this,
      arrayOf(Manifest.permission.POST_NOTIFICATIONS),
      permissionRequestCode,
    )
  }
}
