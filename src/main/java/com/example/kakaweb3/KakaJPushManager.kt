/*
 * Starts the JPush SDK once per process and tracks its registration ID, caching the last non-empty
 * value so callers get an answer even before start or after a failed read. initialize sets the
 * started flag and then polls the ID once a second on the main looper until it appears. Each ID
 * found is sent through MainThreadInvoker.dispatch as jpushRegistrationReady.
 */
package com.example.kakaweb3

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import cn.jpush.android.api.JPushInterface

import java.util.concurrent.atomic.AtomicBoolean

object KakaJPushManager {
    private const val TAG = "KakaJPush"
    private const val POLL_INTERVAL_MS = 1_000L
    private const val MAX_POLL_ATTEMPTS = 60
    private val started = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var lastRegistrationId: String = ""

    @JvmStatic
    fun isStarted(): Boolean = started.get()

    @JvmStatic
    fun initialize(context: Context): Map<String, Any?> {
        val appContext = context.applicationContext
        // compareAndSet lets only the first caller run setup. On failure the flag is reset so a
        // later call can retry, and the error is rethrown.
        if (started.compareAndSet(false, true)) {
            try {
                // The SDK's debug mode follows the app's debuggable flag.
                val debug = (appContext.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                JPushInterface.setDebugMode(debug)
                JPushInterface.init(appContext)
                JPushInterface.getPushStatus(appContext)
                Log.i(TAG, "JPush init requested package=${appContext.packageName} debug=$debug vendor_plugins=0 jpush_fcm_plugin=0")
                pollRegistrationId(appContext, attempt = 0)
            } catch (error: Throwable) {
                started.set(false)
                Log.e(TAG, "JPush init failed preserve_fcm=true", error)
                throw error
            }
        }
        val registrationId = registrationId(appContext)
        return mapOf(
            "started" to started.get(),
            "registrationId" to registrationId,
            "registrationIdLength" to registrationId.length,
        )
    }

    @JvmStatic
    fun notifyConnection(connected: Boolean) {
        Log.i(TAG, "JPush connected=$connected")
        MainThreadInvoker.dispatch("jpushConnectionChanged", connected)
    }

    /**
     * Blank IDs are ignored. An unchanged ID is still dispatched again, and the changed flag only
     * reaches the log.
     */
    @JvmStatic
    fun notifyRegistrationId(registrationId: String, source: String) {
        val normalized = registrationId.trim()
        if (normalized.isEmpty()) return
        val changed = normalized != lastRegistrationId
        lastRegistrationId = normalized
        Log.i(TAG, "JPush registration ready source=$source registration_id_len=${normalized.length} changed=$changed")
        MainThreadInvoker.dispatch("jpushRegistrationReady", normalized)
    }

    /**
     * Attempts 0 through 60 make up to 61 reads about a second apart. Polling stops early once an
     * ID appears or once started is cleared.
     */
    private fun pollRegistrationId(context: Context, attempt: Int) {
        if (!started.get()) return
        val registrationId = registrationId(context)
        if (registrationId.isNotEmpty()) {
            notifyRegistrationId(registrationId, "poll_$attempt")
            return
        }
        if (attempt >= MAX_POLL_ATTEMPTS) {
            Log.w(TAG, "JPush registration pending after ${attempt + 1} polls")
            return
        }
        mainHandler.postDelayed({ pollRegistrationId(context, attempt + 1) }, POLL_INTERVAL_MS)
    }

    @JvmStatic
    fun registrationId(context: Context): String {
        // Before start, or when the SDK read throws, the cached ID is returned instead.
        if (!started.get()) return lastRegistrationId
        return runCatching {
            JPushInterface.getRegistrationID(context.applicationContext).orEmpty().trim().also {
                if (it.isNotEmpty()) lastRegistrationId = it
            }
        }.getOrElse { error ->
            Log.w(TAG, "JPush registration read failed", error)
            lastRegistrationId
        }
    }
}
