/*
 * Lets at most one Flutter share call wait for a result at a time, with the available flag as a
 * gate. beginShare takes the gate and stores the callback; onActivityResult or reportUnavailable
 * later answers it and reopens the gate. reset reopens the gate and discards the waiting callback
 * without answering it.
 */
package dev.sytetia.plus.share

import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.atomic.AtomicBoolean

/** Manages if and when a share result callback can be called. */
class ShareResultHandler(private val context: Context) : PluginRegistry.ActivityResultListener {
    /**
     * True means no share is waiting for an answer.
     */
    private val available = AtomicBoolean(true)
    private var pendingResult: MethodChannel.Result? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only this request code is handled; returning false leaves other results to other
        // listeners.
        if (requestCode != 22643) {
            return false
        }

        // Answers with whatever SharePlusPendingIntent.result holds, which beginShare set to an
        // empty string.
        deliverResult(SharePlusPendingIntent.result)

        return true
    }

    fun reset() {
        available.set(true)
        pendingResult = null
    }

    fun deliverResult(shareResult: String) {
        // compareAndSet makes delivery one-shot: a second delivery after the gate has reopened
        // does nothing.
        if (available.compareAndSet(false, true)) {
            pendingResult?.let {
                it.success(shareResult)
                pendingResult = null
            }
        }
    }

    fun reportUnavailable() {
        deliverResult("dev.sytetia.plus/share/unavailable")
    }

    fun beginShare(callback: MethodChannel.Result) {
        if (available.compareAndSet(true, false)) {
            SharePlusPendingIntent.result = ""
            available.set(false)
            pendingResult = callback
        } else {
            // A share started while another is waiting answers the older callback with the
            // unavailable marker before the new callback replaces it.
            pendingResult?.success("dev.sytetia.plus/share/unavailable")
            SharePlusPendingIntent.result = ""
            available.set(false)
            pendingResult = callback
        }
    }
}
