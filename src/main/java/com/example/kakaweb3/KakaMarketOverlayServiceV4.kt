/*
 * Runs an ongoing-call foreground service and a draggable call bubble drawn over other apps. Every
 * start command re-posts the foreground notification and then acts on its intent action: show or
 * update the bubble, remove it, or pass open-call and hang-up requests to OverlayController. Those
 * two requests also come from the notification's own pending intents. The touch listener moves the
 * bubble's window parameters directly, and a release after a drag posts DockAnimationTask frames
 * that slide the bubble to an edge and save the final position. layoutGeneration, isCompact and
 * isDestroyed are shared state that every frame rechecks, so a new touch, removal or destruction
 * stops a running slide.
 */
package com.example.kakaweb3

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.TextView
import androidx.core.app.NotificationCompat
import java.util.Locale
import kotlin.math.abs

/**
 * The floating call overlay, started by OverlayController: a foreground service with an
 * ongoing-call notification and a compact bubble in an application-overlay window. Dragging moves
 * the bubble, releasing docks it to the nearer edge, a tap opens the call in the app.
 */
class KakaMarketOverlayServiceV4 : Service() {
    /**
     * This counter is bumped on every touch-down, drag release and removal. A dock task keeps
     * running only while its captured value still matches.
     */
    internal var layoutGeneration = 0
    /**
     * True only while a bubble window is attached.
     */
    internal var isCompact = false
    internal var isDestroyed = false
    internal var isPressed = false
    internal var isLeftSide = true
    internal lateinit var windowManager: WindowManager
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal var bubble: TextView? = null
    private var bubbleParams: WindowManager.LayoutParams? = null

    /**
     * Binding is not supported, so the service can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService, so the service enters the foreground at once.
        startForeground(NOTIFICATION_ID, buildNotification())
        when (intent?.action) {
            "com.kakaweb3.app.rtc_overlay.SHOW" -> showBubble(intent)
            "com.kakaweb3.app.rtc_overlay.HIDE_WINDOW" -> removeBubble()
            ACTION_OPEN_CALL -> OverlayController.openCall(this)
            ACTION_HANG_UP -> OverlayController.endCall(this)
        }
        // Not sticky: if the process is killed, the system does not recreate the service with a
        // null intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Set before removal so any queued dock frame returns at once. Removing callbacks then
        // drops pending frames.
        isDestroyed = true
        removeBubble()
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun buildNotification(): android.app.Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Ongoing call", NotificationManager.IMPORTANCE_LOW),
            )
        }
        // Each action is a PendingIntent back to this service and is delivered to onStartCommand.
        // The immutable flag states mutability, which Android 12 and later require.
        fun action(action: String, requestCode: Int) = PendingIntent.getService(
            this,
            requestCode,
            Intent(this, KakaMarketOverlayServiceV4::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The notification uses a low-importance channel and is ongoing, so it stays put without
        // sound. Tapping it opens the call, and its button hangs up.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("Kaka Web3")
            .setContentText("Call in progress")
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(action(ACTION_OPEN_CALL, 1))
            .addAction(0, "Hang up", action(ACTION_HANG_UP, 2))
            .build()
    }

    private fun showBubble(intent: Intent) {
        // Negative seconds become zero. 125 seconds shows as 02:05, and 6000 seconds shows as
        // 100:00 because minutes are not capped.
        val elapsed = intent.getIntExtra("elapsedSeconds", 0).coerceAtLeast(0)
        // The leading space is replaced by the call icon span, sized to 18dp rounded, for example
        // 50 px at density 2.75 (49.5 + 0.5).
        val text = SpannableStringBuilder(" ").apply {
            @Suppress("DEPRECATION")
            val icon = resources.getDrawable(R.drawable.kaka_overlay_call)
            val size = (resources.displayMetrics.density * 18f + 0.5f).toInt()
            icon.setBounds(0, 0, size, size)
            setSpan(OverlayIconSpan(icon, this@KakaMarketOverlayServiceV4), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            append(" ")
            append(intent.getStringExtra("peerName").orEmpty())
            append(String.format(Locale.US, " %02d:%02d", elapsed / 60, elapsed % 60))
        }
        // An existing bubble only gets new text and keeps its window and position.
        bubble?.let {
            it.text = text
            return
        }
        val preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The window takes no focus, so key input keeps going to whatever is behind it.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // Top-start gravity makes x and y offsets from the screen's top-left corner. Without
            // saved values, the bubble starts at the left edge, 120dp down.
            gravity = Gravity.TOP or Gravity.START
            x = preferences.getInt("x", 0)
            y = preferences.getInt("y", (resources.displayMetrics.density * 120f).toInt())
        }
        val view = TextView(this).apply {
            this.text = text
            setTextColor(Color.WHITE)
            textSize = 14f
            val padding = (resources.displayMetrics.density * 10f).toInt()
            setPadding(padding, padding, padding, padding)
            setOnTouchListener(BubbleTouch(params))
        }
        bubble = view
        bubbleParams = params
        isCompact = true
        isLeftSide = params.x + view.width / 2 < resources.displayMetrics.widthPixels / 2
        refreshCompactStyle(false)
        windowManager.addView(view, params)
    }

    private fun removeBubble() {
        // Returns early when no bubble is shown. Otherwise state is cleared and the generation is
        // bumped before the view is removed, so pending dock frames stop; a failed removal is
        // ignored.
        val view = bubble ?: return
        bubble = null
        bubbleParams = null
        isCompact = false
        layoutGeneration += 1
        runCatching { windowManager.removeView(view) }
    }

    internal fun refreshCompactStyle(pressed: Boolean) {
        // Pressed shows dark green, otherwise near black.
        bubble?.setBackgroundColor(if (pressed) Color.rgb(20, 96, 52) else Color.rgb(7, 9, 12))
    }

    internal fun savePosition(params: WindowManager.LayoutParams) {
        // apply writes asynchronously, and the saved x and y seed the next bubble's position.
        getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putInt("x", params.x)
            .putInt("y", params.y)
            .apply()
    }

    /** Drags the bubble while pressed, docks it on release; a release without a drag is a tap. */
    private inner class BubbleTouch(private val params: WindowManager.LayoutParams) : android.view.View.OnTouchListener {
        private var downRawX = 0f
        private var downRawY = 0f
        private var downX = 0
        private var downY = 0
        private var dragging = false

        override fun onTouch(view: android.view.View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A new generation stops a dock animation still running.
                    layoutGeneration += 1
                    // Raw screen coordinates are used because the window moves under the finger,
                    // which would shift view-relative coordinates.
                    downRawX = event.rawX
                    downRawY = event.rawY
                    downX = params.x
                    downY = params.y
                    dragging = false
                    isPressed = true
                    refreshCompactStyle(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downRawX
                    val dy = event.rawY - downRawY
                    val slop = ViewConfiguration.get(view.context).scaledTouchSlop
                    // Once either axis passes the touch slop, dragging stays on for the rest of
                    // the gesture. With a 24 px slop, a 10 px move leaves the bubble still and a
                    // 30 px move sets x to downX + 30.
                    if (dragging || abs(dx) > slop || abs(dy) > slop) {
                        dragging = true
                        params.x = downX + dx.toInt()
                        params.y = downY + dy.toInt()
                        runCatching { windowManager.updateViewLayout(view, params) }
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Without a drag, only an UP counts as a tap that opens the call. A CANCEL
                    // just restores the normal colour.
                    if (!dragging) {
                        isPressed = false
                        refreshCompactStyle(false)
                        if (event.actionMasked == MotionEvent.ACTION_UP) {
                            OverlayController.openCall(this@KakaMarketOverlayServiceV4)
                        }
                    } else {
                        // The bubble docks to the side holding its centre. On a 1080 px screen, a
                        // 200 px bubble released at x = 500 has its centre at 600, which is not
                        // left of 540, so it slides to x = 880.
                        val screenWidth = resources.displayMetrics.widthPixels
                        isLeftSide = params.x + view.width / 2 < screenWidth / 2
                        val targetX = if (isLeftSide) 0 else (screenWidth - view.width).coerceAtLeast(0)
                        // The bumped generation is captured by the new task, which stops any older
                        // one.
                        layoutGeneration += 1
                        mainHandler.post(
                            DockAnimationTask(
                                view as TextView,
                                params,
                                params.x,
                                targetX,
                                params.y,
                                layoutGeneration,
                                SystemClock.uptimeMillis(),
                                this@KakaMarketOverlayServiceV4,
                            ),
                        )
                    }
                }
            }
            // Every event is consumed, so the TextView gets no click handling of its own.
            return true
        }
    }

    private companion object {
        const val NOTIFICATION_ID = 1077
        const val CHANNEL_ID = "kaka_rtc_overlay"
        const val PREFERENCES = "kaka_rtc_overlay"
        const val ACTION_OPEN_CALL = "com.kakaweb3.app.rtc_overlay.OPEN_CALL"
        const val ACTION_HANG_UP = "com.kakaweb3.app.rtc_overlay.HANG_UP"
    }

    private class DockAnimationTask(
        private val view: TextView,
        private val params: WindowManager.LayoutParams,
        private val startX: Int,
        private val targetX: Int,
        private val targetY: Int,
        private val generation: Int,
        private val startedAtMs: Long,
        private val owner: KakaMarketOverlayServiceV4
    ) : Runnable {
        override fun run() {
            // Frames stop once a newer generation exists, the bubble is gone or the service is
            // destroyed.
            if (generation != owner.layoutGeneration || !owner.isCompact || owner.isDestroyed) return
            val duration = 110L
            // The slide lasts 110 ms with frames every 16 ms. At 55 ms, progress is 0.5 and eased
            // is 1 - 0.125 = 0.875, so a slide from 500 to 880 puts x at 832.
            val elapsed = (SystemClock.uptimeMillis() - startedAtMs).coerceAtMost(duration)
            val progress = elapsed.toFloat() / duration.toFloat()
            // Ease-out cubic
            val remaining = 1f - progress
            val eased = 1f - remaining * remaining * remaining
            params.x = (startX + ((targetX - startX).toFloat() * eased)).toInt()
            params.y = targetY
            runCatching { owner.windowManager.updateViewLayout(view, params) }
            if (elapsed < duration) {
                owner.mainHandler.postDelayed(this, 16L)
            } else {
                // The last frame snaps to the exact target, restores the normal colour and saves
                // the position.
                owner.isPressed = false
                owner.refreshCompactStyle(false)
                params.x = targetX
                params.y = targetY
                runCatching { owner.windowManager.updateViewLayout(view, params) }
                owner.savePosition(params)
                Log.i(
                    "KakaOverlayV4",
                    "compact dock settled side=${if (owner.isLeftSide) "left" else "right"} x=${params.x} y=${params.y} persistent_surface=true"
                )
            }
        }
    }

    private class OverlayIconSpan(
        drawable: Drawable,
        private val owner: KakaMarketOverlayServiceV4
    ) : ImageSpan(drawable, ALIGN_BASELINE) {
        override fun draw(
            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint
        ) {
            val fontMetrics = paint.fontMetricsInt
            // Places the icon's bottom at the line bottom minus the font descent, then lowers it
            // by 2.5dp rounded, for example 5 px at density 2.
            var transY = bottom - drawable.bounds.bottom - fontMetrics.descent
            transY += (owner.resources.displayMetrics.density * 2.5f + 0.5f).toInt()
            canvas.save()
            canvas.translate(x, transY.toFloat())
            drawable.draw(canvas)
            canvas.restore()
        }
    }
}
