/*
 * Bridges Flutter and the floating call overlay service in both directions. Flutter calls arrive
 * through handleMethodCall, which checks the draw-over-apps permission before starting or stopping
 * KakaMarketOverlayServiceV4 with action intents. In the other direction, openCall and endCall
 * send actions to Flutter; when no channel is attached, the action is kept in pendingAction and
 * MainActivity is brought forward, and flushPendingAction must run once a channel is attached to
 * deliver it. The fields are volatile so writes made on one thread are visible on others.
 */
package com.example.kakaweb3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 悬浮通话控制模块
 * 管理 Flutter → 悬浮服务 的通话能力调用，处理权限检查与前后台切换衔接。
 */
object OverlayController {
    @Volatile
    private var channel: MethodChannel? = null
    /**
     * Set once the settings prompt is opened and never cleared here, so the toast and settings
     * screen appear at most once per process.
     */
    @Volatile
    private var permissionPromptShown = false
    /**
     * Holds at most one action: a later openCall or endCall overwrites an earlier one that was not
     * yet sent.
     */
    @Volatile
    private var pendingAction: String? = null

    /**
     * The handler keeps using the activity passed here until the channel is replaced or detached.
     */
    fun attachChannel(activity: Activity, messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, "com.kakaweb3.app/rtc_overlay").also {
            it.setMethodCallHandler { call, result -> handleMethodCall(activity, call, result) }
        }
    }

    /**
     * Clearing the handler first stops further Flutter calls from reaching the old activity;
     * afterwards endCall falls back to queueing.
     */
    fun detachChannel() {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * openCall always queues, even with a channel attached, so the action reaches Flutter only
     * when flushPendingAction runs after the activity opens.
     */
    fun openCall(context: Context) {
        pendingAction = "openCall"
        openMainActivity(context)
    }

    fun endCall(context: Context) {
        // The volatile field is read once so the null check and the posted send use the same
        // channel even if detachChannel runs in between.
        val target = channel
        if (target != null) {
            // invokeMethod is posted to the main looper because Flutter channel calls are made on
            // the platform main thread.
            Handler(Looper.getMainLooper()).post {
                sendEndCall(target)
            }
        } else {
            pendingAction = "endCall"
            openMainActivity(context)
        }
    }

    /**
     * Both an action and a channel are needed; otherwise the action stays queued for a later
     * flush.
     */
    fun flushPendingAction() {
        val action = pendingAction
        val target = channel
        if (action != null && target != null) {
            // Cleared before posting, so an immediate second flush finds nothing to send.
            pendingAction = null
            Handler(Looper.getMainLooper()).post {
                sendAction(target, action)
            }
        }
    }

    private fun sendEndCall(target: MethodChannel) {
        sendAction(target, "endCall")
    }

    private fun sendAction(target: MethodChannel, action: String) {
        target.invokeMethod(action, null)
    }

    private fun handleMethodCall(
        activity: Activity,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Unknown method names are answered with notImplemented.
        when (call.method) {
            "canDraw" -> result.success(hasOverlayPermission(activity))
            "prepare" -> {
                // Returns true when permission exists; otherwise opens the settings prompt (at
                // most once) and returns false so Flutter can check again later.
                if (hasOverlayPermission(activity)) {
                    result.success(true)
                } else {
                    requestOverlayPermission(activity)
                    result.success(false)
                }
            }
            "show" -> {
                // Arguments that are not a map become null, and startOverlayService then fills
                // every extra with its default.
                val args = call.arguments as? Map<String, Any?>
                // Without permission no service starts and Flutter gets false.
                if (hasOverlayPermission(activity)) {
                    startOverlayService(activity, "com.kakaweb3.app.rtc_overlay.SHOW", args)
                    result.success(true)
                } else {
                    result.success(false)
                }
            }
            "hideWindow" -> {
                if (hasOverlayPermission(activity)) {
                    startOverlayService(activity, "com.kakaweb3.app.rtc_overlay.HIDE_WINDOW", null)
                }
                // hideWindow reports true whether or not the hide intent was sent.
                result.success(true)
            }
            "stop" -> {
                // Any error from stopService is swallowed, so stop always reports true.
                try {
                    activity.stopService(Intent(activity, KakaMarketOverlayServiceV4::class.java))
                } catch (_: Throwable) {
                }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    fun hasOverlayPermission(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }

    fun requestOverlayPermission(activity: Activity) {
        // Guards against stacking toasts and settings screens on repeated prepare calls.
        if (permissionPromptShown) return
        permissionPromptShown = true
        Toast.makeText(activity, "请允许卡卡Web3显示通话悬浮窗", Toast.LENGTH_SHORT).show()
        try {
            // The package URI opens the overlay permission page for this app; a failure to start
            // it is ignored.
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.packageName)
                )
            )
        } catch (_: Throwable) {
        }
    }

    fun startOverlayService(
        context: Context,
        action: String,
        args: Map<String, Any?>?
    ) {
        // Every extra is always set, so the service sees the same keys for SHOW and HIDE_WINDOW:
        // missing or wrongly typed args fall back to empty strings, false for
        // remoteVideoAvailable, true for both camera flags and 0 for elapsedSeconds. For example,
        // elapsedSeconds 12.7 arriving as a Double becomes 12 through toInt().
        val serviceIntent = Intent(context, KakaMarketOverlayServiceV4::class.java).apply {
            this.action = action
            putExtra("callId", args?.get("callId")?.toString() ?: "")
            putExtra("type", args?.get("type")?.toString() ?: "")
            putExtra("peerName", args?.get("peerName")?.toString() ?: "")
            putExtra("peerRtcUserId", args?.get("peerRtcUserId")?.toString() ?: "")
            putExtra("remoteVideoAvailable", args?.get("remoteVideoAvailable") as? Boolean ?: false)
            putExtra("cameraOn", args?.get("cameraOn") as? Boolean ?: true)
            putExtra("frontCamera", args?.get("frontCamera") as? Boolean ?: true)
            putExtra("elapsedSeconds", (args?.get("elapsedSeconds") as? Number)?.toInt() ?: 0)
        }
        // 悬浮窗服务启动失败时仅记录日志，不向外抛出异常
        try {
            // From API 26 startForegroundService is used, and Android then expects the service to
            // call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        } catch (t: Throwable) {
            // The action is logged so a skipped SHOW can be told apart from a skipped HIDE_WINDOW.
            Log.w("KakaRtcOverlay", "start service skipped action=$action", t)
        }
    }

    fun openMainActivity(context: Context) {
        // NEW_TASK allows starting from a non-Activity context; CLEAR_TOP with SINGLE_TOP reuses
        // an existing MainActivity and delivers the intent to onNewIntent instead of creating a
        // new one.
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        try {
            context.startActivity(launchIntent)
        } catch (_: Throwable) {
        }
    }
}
