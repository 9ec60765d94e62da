package com.example.kakaweb3

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.style.ImageSpan
import android.util.Log
import android.view.WindowManager
import android.widget.TextView

class KakaMarketOverlayServiceV4 {
    /**
     * Slides the compact overlay to its dock edge over 110 ms, reposting every 16 ms, roughly 7
     * frames.
     */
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
            // A newer layout generation, leaving compact mode, or destruction silently stops this
            // run.
            if (generation != owner.layoutGeneration || !owner.isCompact || owner.isDestroyed) return
            val duration = 110L
            // Clamped so the last frame lands exactly at 110 ms.
            val elapsed = (SystemClock.uptimeMillis() - startedAtMs).coerceAtMost(duration)
            val progress = elapsed.toFloat() / duration.toFloat()
            // Ease-out cubic
            val remaining = 1f - progress
            // At progress 0.5, remaining is 0.5 and eased is 1 − 0.125 = 0.875, so half the time
            // covers 87.5% of the distance.
            val eased = 1f - remaining * remaining * remaining
            params.x = (startX + ((targetX - startX).toFloat() * eased)).toInt()
            params.y = targetY
            runCatching { owner.windowManager.updateViewLayout(view, params) }
            if (elapsed < duration) {
                owner.mainHandler.postDelayed(this, 16L)
            } else {
                owner.isPressed = false
                owner.refreshCompactStyle(false)
                // Snaps to the exact target, since the float-to-int truncation above may fall
                // short, then persists it.
                params.x = targetX
                params.y = targetY
                runCatching { owner.windowManager.updateViewLayout(view, params) }
                owner.savePosition(params)
                Log.i(
                    "KakaOverlayV4",
                    "Step1061.6.5 compact dock settled side=${if (owner.isLeftSide) "left" else "right"} x=${params.x} y=${params.y} persistent_surface=true"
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
            val drawable = drawable
            val fontMetrics = paint.fontMetricsInt
            // Puts the drawable's bottom on the text baseline, then shifts it down by 2.5 dp,
            // rounded: density 2 gives 5 px, density 3 gives 8 px.
            var transY = bottom - drawable.bounds.bottom - fontMetrics.descent
            transY += (owner.resources.displayMetrics.density * 2.5f + 0.5f).toInt()
            // save and restore keep the translation from leaking into later text drawing.
            canvas.save()
            canvas.translate(x, transY.toFloat())
            drawable.draw(canvas)
            canvas.restore()
        }
    }
}
