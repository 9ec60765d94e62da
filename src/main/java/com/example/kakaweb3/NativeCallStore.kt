/*
 * Rings an incoming RTC call natively while the app is not in the foreground. Each push goes here
 * first; an RTC call push that names a call is claimed, shown as a high-priority full-screen call
 * notification that opens KakaIncomingCallActivity, and goes no further. The same call arrives
 * over FCM and JPush, so a call id already ringing or closed is claimed without a second
 * notification.
 */
package com.example.kakaweb3

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.ConcurrentHashMap

object NativeCallStore {
    private const val TAG = "KakaRtcIncoming"
    private const val CHANNEL_ID = "kaka_rtc_incoming_call"

    /** Call id to "ringing" or "closed". */
    private val callStates = ConcurrentHashMap<String, String>()

    fun handleIncomingPush(
        context: Context,
        data: Map<String, String>,
        title: String?,
        body: String?,
        source: String,
    ): Boolean {
        val type = data["type"].orEmpty().trim().lowercase()
        val sourceType = data["kaka_push_source_type"].orEmpty().trim().lowercase()
        if (type != "rtc_call" && sourceType != "rtc_call") return false
        val callId = data["call_id"]?.trim().orEmpty().ifEmpty { data["kaka_push_source_id"]?.trim().orEmpty() }
        // In the foreground Flutter shows its own call screen.
        if (callId.isEmpty() || isAppForeground()) return false
        if (callStates.putIfAbsent(callId, "ringing") != null) {
            Log.i(TAG, "native incoming repeat claimed source=$source call_id_len=${callId.length}")
            return true
        }
        postCallNotification(context.applicationContext, callId, data, title, body)
        Log.i(TAG, "native incoming ringing source=$source call_id_len=${callId.length}")
        return true
    }

    /** Derived from the call id, so every process gives the same call the same id. */
    fun notificationIdFor(callId: String): Int = ("kaka_rtc_call:$callId").hashCode() and 0x7fffffff

    fun closeNativeCall(context: Context, callId: String) {
        callStates[callId] = "closed"
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(notificationIdFor(callId))
        KakaIncomingCallActivity.dismissByCallId(callId)
    }

    private fun postCallNotification(
        context: Context,
        callId: String,
        data: Map<String, String>,
        title: String?,
        body: String?,
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH),
            )
        }
        val notificationId = notificationIdFor(callId)
        fun screen(action: String?, requestCode: Int): PendingIntent {
            val intent = Intent(context, KakaIncomingCallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                data.forEach { (key, value) -> putExtra(key, value) }
                title?.let { putExtra("__title", it) }
                body?.let { putExtra("__body", it) }
                action?.let { putExtra("kaka_rtc_native_action", it) }
            }
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        val fullScreen = screen(null, notificationId)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(title?.takeIf { it.isNotBlank() } ?: "Kaka Web3")
            .setContentText(body.orEmpty())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(true)
            .setContentIntent(fullScreen)
            .setFullScreenIntent(fullScreen, true)
            .addAction(0, "Decline", screen("decline", notificationId + 1))
            .addAction(0, "Answer", screen("answer", notificationId + 2))
            .build()
        manager.notify(notificationId, notification)
    }

    /** Foreground or visible importance; the JPush receiver asks here too. */
    internal fun isAppForeground(): Boolean {
        val processInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(processInfo)
        return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
            processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }
}
