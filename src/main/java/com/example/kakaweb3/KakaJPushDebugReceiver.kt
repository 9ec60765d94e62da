/*
 * Receives JPush callbacks and turns them into app events: registration and connection changes are
 * logged and forwarded, command results are logged, arriving notifications are filtered, silenced
 * or bridged, and tapped notifications relaunch the app. Arriving and opened notifications both go
 * through buildFlutterPayload, which flattens the JSON extras into a map and adds fixed title,
 * body, transport and ID keys. The chat, mute and RTC checks read that map. Events reach the rest
 * of the app through MainThreadInvoker.dispatch under names such as foregroundMessage and
 * notificationOpened.
 */
package com.example.kakaweb3

import android.content.Context
import android.content.Intent
import android.util.Log

import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import java.io.File

import org.json.JSONObject

class KakaJPushDebugReceiver : JPushMessageReceiver() {
    private companion object {
        const val TAG = "KakaJPush"
    }

    /**
     * Nested JSON objects become their JSON text, other values keep their parsed type, and null or
     * JSON null entries are dropped. For extras {"type":"chat_message","meta":{"a":1},"x":null},
     * the map gets type "chat_message" and meta {"a":1} as a string, with no x. The fixed keys are
     * written last, so they override any extras key with the same name.
     */
    private fun buildFlutterPayload(message: NotificationMessage): MutableMap<String, Any> {
        val data = mutableMapOf<String, Any>()
        val extras = (message.notificationExtras ?: "").trim()
        if (extras.isNotEmpty()) {
            try {
                val json = JSONObject(extras)
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = json.opt(key)
                    if (value == null || value == JSONObject.NULL) continue
                    data[key] = if (value is JSONObject) value.toString() else value
                }
            } catch (e: Throwable) {
                Log.w(TAG, "JPush foreground extras parse skipped", e)
            }
        }

        data["kaka_push_transport"] = "jpush"
        data["__title"] = (message.notificationTitle ?: "").trim()
        data["__body"] = (message.notificationContent ?: "").trim()
        data["jpush_notification_id"] = message.notificationId
        return data
    }

    /**
     * Failures from the SDK are swallowed, so clearing never interrupts the caller's flow.
     */
    private fun clearOrdinaryJPushCopy(context: Context, jpushNotificationId: Int) {
        runCatching {
            JPushInterface.clearNotificationById(context, jpushNotificationId)
        }
    }

    private fun isAppForeground(): Boolean = NativeCallStore.isAppForeground()


    private fun isChatMessage(data: Map<String, Any?>): Boolean {
        // Both fields are trimmed and lower-cased before matching, so a type of " Chat_Message "
        // counts.
        val type = data["type"]?.toString().orEmpty().trim().lowercase()
        val sourceType = data["kaka_push_source_type"]?.toString().orEmpty().trim().lowercase()
        return type == "chat_message" || sourceType == "chat_message" || sourceType == "chat_reminder"
    }

    /**
     * Looks for the conversation ID as a whole trimmed line in either list file, under filesDir or
     * cacheDir. A missing ID, missing file or read error counts as not muted.
     */
    private fun isConversationMuted(context: Context, data: Map<String, Any?>): Boolean {
        val conversationId = data["conversation_id"]?.toString().orEmpty().trim()
        if (conversationId.isEmpty()) return false
        val candidates = listOf(
            File(context.filesDir, "kaka_chat_muted_conversations_v1.txt"),
            File(context.cacheDir, "kaka_chat_muted_conversations_v1.txt")
        )
        return candidates.any { file ->
            if (!file.exists()) return@any false
            runCatching {
                file.useLines { lines ->
                    lines.any { it.trim() == conversationId }
                }
            }.getOrDefault(false)
        }
    }

    private fun isRtcCall(data: Map<String, Any?>): Boolean {
        val type = data["type"]?.toString().orEmpty().trim().lowercase()
        val sourceType = data["kaka_push_source_type"]?.toString().orEmpty().trim().lowercase()
        return type == "rtc_call" || sourceType == "rtc_call"
    }

    override fun onRegister(context: Context, registrationId: String) {
        val normalizedRegistrationId = registrationId.trim()
        Log.i(
            TAG,
            "JPush onRegister ready=${normalizedRegistrationId.isNotEmpty()} registration_id_len=${normalizedRegistrationId.length}"
        )
        if (normalizedRegistrationId.isNotEmpty()) {
            MainThreadInvoker.dispatch("jpushRegistrationReady", normalizedRegistrationId)
        }
    }

    override fun onConnected(context: Context, connected: Boolean) {
        Log.i(TAG, "JPush onConnected connected=$connected")
        KakaJPushManager.notifyConnection(connected)
    }

    override fun onCommandResult(context: Context, cmdMessage: CmdMessage) {
        // Newlines are flattened and the message is cut to 240 characters, so each result stays on
        // one log line.
        val commandText = (cmdMessage.msg ?: "")
            .replace('\n', ' ')
            .take(240)
        val line = "JPush command cmd=${cmdMessage.cmd} error_code=${cmdMessage.errorCode} msg=$commandText"
        // Only a failing command with code 0 is logged as an error, and every other result goes to
        // info.
        if (cmdMessage.cmd == 0 && cmdMessage.errorCode != 0) {
            Log.e(TAG, line)
        } else {
            Log.i(TAG, line)
        }
    }

    /**
     * Checks run in order and each early return ends handling: the filter may consume the push,
     * then muted chats are silenced, and only then does a foreground app get the message. With the
     * app in the background and no match, nothing is done here and the system notification stays
     * as shown.
     */
    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
        if (PushNotificationFilter.tryConsume(context, message.notificationExtras, message.notificationTitle, message.notificationContent, "jpush")) {
            clearOrdinaryJPushCopy(context, message.notificationId)
            return
        }

        val data = buildFlutterPayload(message)
        // For a muted chat the system copy is always removed. A foreground app still gets the
        // data, flagged kaka_push_suppress_alert, while a background app gets nothing.
        if (isChatMessage(data) && isConversationMuted(context, data)) {
            clearOrdinaryJPushCopy(context, message.notificationId)
            val dataWake = isAppForeground()
            if (dataWake) {
                data["kaka_push_suppress_alert"] = true
                MainThreadInvoker.dispatch("foregroundMessage", data)
            }
            Log.i(
                TAG,
                "JPush chat notification suppressed by DND data_wake=$dataWake conversation_id_len=${data["conversation_id"]?.toString().orEmpty().trim().length}"
            )
            return
        }
        if (isAppForeground()) {
            MainThreadInvoker.dispatch("foregroundMessage", data)
            // An RTC call has its system copy cleared, while other pushes keep their notification
            // alongside the forwarded data.
            if (isRtcCall(data)) {
                clearOrdinaryJPushCopy(context, message.notificationId)
                Log.i(
                    TAG,
                    "JPush foreground RTC bridged call_id_len=${data["call_id"]?.toString().orEmpty().trim().length} call_type=${data["call_type"]?.toString().orEmpty().trim()}"
                )
            } else {
                Log.i(
                    TAG,
                    "JPush foreground business push bridged system_notification_preserved=true type=${data["type"]?.toString().orEmpty().trim()} source=${data["kaka_push_source_type"]?.toString().orEmpty().trim()}"
                )
            }
        }
    }

    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
        val data = buildFlutterPayload(message)
        data["kaka_push_open_event"] = "notification_click"

        // Falls back to MainActivity when the package has no launch intent. NEW_TASK is needed to
        // start an activity from this non-activity context, and SINGLE_TOP with CLEAR_TOP reuses
        // an existing instance instead of stacking a new one.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        // The raw title, content and extras string go under JPush's own extra keys. Then each
        // payload entry is copied with its type, and any other value, such as a JSON array, is
        // stored as its string.
        launchIntent.putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", message.notificationTitle ?: "")
        launchIntent.putExtra("cn.jpush.android.ALERT", message.notificationContent ?: "")
        launchIntent.putExtra("cn.jpush.android.EXTRA", message.notificationExtras ?: "")

        for ((key, value) in data) {
            when (value) {
                is String -> launchIntent.putExtra(key, value)
                is Boolean -> launchIntent.putExtra(key, value)
                is Int -> launchIntent.putExtra(key, value)
                is Long -> launchIntent.putExtra(key, value)
                is Double -> launchIntent.putExtra(key, value)
                is Float -> launchIntent.putExtra(key, value)
                else -> launchIntent.putExtra(key, value.toString())
            }
        }

        // Dispatch and logging run only after startActivity returns. If the launch throws, the
        // error is logged and notificationOpened is never dispatched.
        runCatching {
            context.startActivity(launchIntent)
            MainThreadInvoker.dispatch("notificationOpened", data)
            Log.i(
                TAG,
                "JPush notification click -> MainActivity type=${data["type"]?.toString().orEmpty().trim()} source=${data["kaka_push_source_type"]?.toString().orEmpty().trim()}"
            )
        }.onFailure { error ->
            Log.e(TAG, "JPush notification click launch failed", error)
        }
    }
}
