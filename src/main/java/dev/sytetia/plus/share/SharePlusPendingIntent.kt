package dev.sytetia.plus.share

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Receives the share sheet's callback intent and keeps the chosen target, flattened, for
 * ShareResultHandler.
 */
class SharePlusPendingIntent : BroadcastReceiver() {
    companion object {
        /** The chosen target of the current share; ShareResultHandler clears it when one begins. */
        @Volatile
        var result: String = ""
    }

    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)?.let {
            result = it.flattenToString()
        }
    }
}
