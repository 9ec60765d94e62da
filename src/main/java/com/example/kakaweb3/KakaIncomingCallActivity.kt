/*
 * A full-screen incoming-call screen that can show over the lock screen and turn the display on.
 * Each start or new intent either acts at once on an answer or decline action, or builds the
 * caller UI. It then restarts a 60 s timeout and a 120 ms poll of the call state stored in shared
 * preferences. Every way out, whether a button, the timeout or a state that is no longer ringing,
 * closes the call through NativeCallStore before it finishes. The companion's weak reference lets
 * other code dismiss the screen by call id.
 */
package com.example.kakaweb3

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import java.lang.ref.WeakReference
import java.util.Locale

class KakaIncomingCallActivity : Activity() {
    companion object {
        @Volatile
        private var activeRef: WeakReference<KakaIncomingCallActivity>? = null

        fun dismissByCallId(callId: String) {
            // Returns quietly when no screen is alive or it shows a different call, so a dismiss
            // for another call never closes this one. The finish is posted to the UI thread
            // because callers may run on any thread.
            val current = activeRef?.get() ?: return
            if (current.getCallId() != callId) return
            current.runOnUiThread { current.finish() }
        }
    }

    /**
     * Both tasks run on the main looper and are removed in onDestroy, so neither runs after the
     * activity is gone.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val timeoutTask = Runnable { onTimeout() }

    // Polls the stored call state and closes the screen once the call is no longer ringing.
    private val pollTask = object : Runnable {
        override fun run() {
            // A poll may already be queued when finish is called, so a finishing or destroyed
            // activity stops the loop here.
            if (isFinishing || isDestroyed) return
            val callId = getCallId()
            if (callId.isNotBlank()) {
                val realtimeState = readNativeState(callId)
                // A blank state means no state is stored yet, so polling continues. Any other
                // value without the "ringing|" prefix closes the call; for example "ended|42" logs
                // "ended".
                if (realtimeState.isNotBlank() && !realtimeState.startsWith("ringing|")) {
                    NativeCallStore.closeNativeCall(this@KakaIncomingCallActivity, callId)
                    Log.i(
                        "KakaRtcIncoming",
                        "native incoming closed by realtime state=${realtimeState.substringBefore('|')} call_id_len=${callId.length}",
                    )
                    finish()
                    return
                }
            }
            // The poll reschedules itself every 120 ms, which is about 500 checks before the 60 s
            // timeout ends the screen.
            handler.postDelayed(this, 120L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The newest instance replaces the reference, and onDestroy clears it only if it still
        // points to itself.
        activeRef = WeakReference(this)
        showOverLockScreen()
        handleIntentAction(intent)
        handler.postDelayed(timeoutTask, 60_000L)
        handler.post(pollTask)
    }

    override fun onDestroy() {
        handler.removeCallbacks(timeoutTask)
        handler.removeCallbacks(pollTask)
        if (activeRef?.get() === this) {
            activeRef = null
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        activeRef = WeakReference(this)
        handleIntentAction(intent)
        // Both callbacks are removed before they are posted again, so timers never stack and the
        // 60 s timeout counts from the newest intent.
        handler.removeCallbacks(timeoutTask)
        handler.removeCallbacks(pollTask)
        handler.postDelayed(timeoutTask, 60_000L)
        handler.post(pollTask)
    }

    override fun onBackPressed() {
        // Back is ignored; the screen closes on answer, decline, timeout or a state change.
    }

    private fun showOverLockScreen() {
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // From API 27 the activity methods are used, and older releases use the deprecated window
        // flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    private fun handleIntentAction(source: Intent) {
        // The action is trimmed and lowercased, so " Answer " counts as "answer" and is handled
        // without showing any UI. A missing or unknown action builds the ringing screen.
        when (source.getStringExtra("kaka_rtc_native_action").orEmpty().trim().lowercase(Locale.US)) {
            "answer" -> respond("answer")
            "decline" -> respond("decline")
            else -> buildIncomingUi(source)
        }
    }

    private fun buildIncomingUi(source: Intent) {
        val zh = Locale.getDefault().language.lowercase(Locale.US).startsWith("zh")
        // The chain ends in a constant, so the caller label is never blank.
        val caller = firstNonBlank(
            source.getStringExtra("caller_name"),
            source.getStringExtra("peer_name"),
            source.getStringExtra("sender_name"),
            source.getStringExtra("display_name"),
            source.getStringExtra("__title"),
            "Kaka Web3",
        )
        val callType = firstNonBlank(
            source.getStringExtra("call_type"),
            source.getStringExtra("rtc_call_type"),
        ).lowercase(Locale.US)
        // The call is also treated as video when the notification body contains the same Chinese
        // word used in the video label below.
        val video = callType == "video" || source.getStringExtra("__body")?.contains("视频") == true

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(70), dp(28), dp(42))
            setBackgroundColor(Color.rgb(7, 9, 12))
        }
        root.addView(TextView(this).apply {
            text = "KAKA WEB3"
            setTextColor(Color.rgb(240, 185, 72))
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        root.addView(Space(this), LinearLayout.LayoutParams(
            1,
            dp(72),
        ))
        root.addView(TextView(this).apply {
            text = caller
            setTextColor(Color.WHITE)
            textSize = 29f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            maxLines = 2
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        root.addView(TextView(this).apply {
            text = if (video) {
                if (zh) "视频来电" else "Incoming video call"
            } else {
                if (zh) "语音来电" else "Incoming voice call"
            }
            setTextColor(Color.rgb(190, 195, 205))
            textSize = 17f
            gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, 0)
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        // This Space has weight 1 and zero height, so it takes up the spare height and pushes the
        // buttons to the bottom.
        root.addView(Space(this), LinearLayout.LayoutParams(
            1,
            0,
            1f,
        ))
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // Both buttons have width 0 and weight 1, so they split the row evenly with a 20 dp gap
        // between them.
        buttons.addView(createButton(
            text = if (zh) "拒绝" else "Decline",
            color = Color.rgb(220, 62, 62),
            action = { respond("decline") },
        ), LinearLayout.LayoutParams(0, dp(58), 1f).apply { marginEnd = dp(10) })
        buttons.addView(createButton(
            text = if (zh) "接听" else "Answer",
            color = Color.rgb(42, 176, 92),
            action = { respond("answer") },
        ), LinearLayout.LayoutParams(0, dp(58), 1f).apply { marginStart = dp(10) })
        root.addView(buttons, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        setContentView(root)
    }

    private fun createButton(text: String, color: Int, action: () -> Unit): Button {
        return Button(this).apply {
            this.text = text
            setTextColor(Color.WHITE)
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            isAllCaps = false
            backgroundTintList = ColorStateList.valueOf(color)
            setOnClickListener { action() }
        }
    }

    /**
     * The stored call is closed and its notification cancelled only when a call id exists.
     * MainActivity is then brought forward with CLEAR_TOP and SINGLE_TOP.
     */
    private fun respond(action: String) {
        val callId = getCallId()
        if (callId.isNotBlank()) {
            NativeCallStore.closeNativeCall(this, callId)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(NativeCallStore.notificationIdFor(callId))
        }
        val launch = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Forward every string extra of the incoming-call intent.
            intent.extras?.keySet()?.forEach { key ->
                val value = intent.extras?.get(key)
                // Extras that are not strings are not forwarded. The three extras put below
                // replace any forwarded values with the same keys.
                if (value is String) {
                    putExtra(key, value)
                }
            }
            putExtra("type", "rtc_call")
            putExtra("kaka_push_source_type", "rtc_call")
            putExtra("kaka_rtc_native_action", action)
        }
        startActivity(launch)
        finish()
    }

    /**
     * The timeout closes the call the same way a button does but does not open MainActivity.
     */
    private fun onTimeout() {
        val callId = getCallId()
        if (callId.isNotBlank()) {
            NativeCallStore.closeNativeCall(this, callId)
        }
        finish()
    }

    /**
     * "call_id" takes priority over "kaka_push_source_id", and the result is empty when neither
     * holds text.
     */
    private fun getCallId(): String {
        return firstNonBlank(
            intent.getStringExtra("call_id"),
            intent.getStringExtra("kaka_push_source_id"),
        )
    }

    private fun readNativeState(callId: String): String {
        if (callId.isBlank()) return ""
        // The preferences file name and the "flutter." key prefix follow the Flutter
        // shared_preferences plugin on Android, so the Dart side can write this state.
        return getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString("flutter.kaka_rtc_native_state_$callId", "")
            .orEmpty()
            .trim()
    }

    /**
     * Each value is trimmed before it is tested. The result is the first non-empty one, or an
     * empty string when all values are null or blank.
     */
    private fun firstNonBlank(vararg values: String?): String {
        for (value in values) {
            val text = value?.trim().orEmpty()
            if (text.isNotEmpty()) return text
        }
        return ""
    }

    private fun dp(value: Int): Int {
        // The result is truncated, not rounded; for example, 28 dp at density 2.75 gives 77 px.
        return (value * resources.displayMetrics.density).toInt()
    }
}
