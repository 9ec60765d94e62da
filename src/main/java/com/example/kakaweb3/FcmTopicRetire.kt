/*
 * Removes legacy global-topic records from the topic operation queue in the
 * com.google.android.gms.appid preferences. It then adds to run and removal counters in the app's
 * own preferences and returns a summary map. The method is synchronized, so concurrent callers do
 * not interleave their read and rewrite of the queue.
 */
package com.example.kakaweb3

import android.content.Context
import android.util.Log

/**
 * Performs no network I/O. It only purges queued GMS topic operations
 * (S!/U! records) for the legacy global topic and keeps every other record.
 */
internal object FcmTopicRetire {
    private val legacyGlobalTopics = setOf(
        "S!kaka_global",
        "U!kaka_global",
        "S!/topics/kaka_global",
        "U!/topics/kaka_global",
    )

    @Synchronized
    fun retireLegacyTopics(context: Context): Map<String, Any?> {
        val appContext = context.applicationContext
        val gmsPreferences = appContext.getSharedPreferences(
            "com.google.android.gms.appid",
            Context.MODE_PRIVATE,
        )
        // Example: "S!kaka_global,S!news," splits into two records once blank pieces are dropped;
        // one is removed and the queue is rewritten as "S!news,", keeping the trailing comma.
        val rawQueue = gmsPreferences.getString("topic_operation_queue", "") ?: ""
        val records = rawQueue.split(',')
            .map(String::trim)
            .filter(String::isNotEmpty)
        // Duplicate legacy entries are all removed, and each one counts in removed.
        val preserved = records.filterNot { legacyGlobalTopics.contains(it) }
        val removed = records.size - preserved.size

        // Only rewrite the GMS queue when a legacy record was removed.
        if (removed > 0) {
            val nextQueue = if (preserved.isEmpty()) {
                ""
            } else {
                preserved.joinToString(separator = ",", postfix = ",")
            }
            // commit writes synchronously, so the queue is stored before the method returns; the
            // counters below use apply.
            gmsPreferences.edit().putString("topic_operation_queue", nextQueue).commit()
        }

        val statePreferences = appContext.getSharedPreferences(
            "kaka_push_native",
            Context.MODE_PRIVATE,
        )
        // runs grows on every call, even when nothing was removed.
        val runs = statePreferences.getInt("fcm_global_topic_retire_runs_v1", 0) + 1
        val totalRemoved = statePreferences.getInt("fcm_global_topic_removed_total_v1", 0) +
            removed
        statePreferences.edit()
            .putInt("fcm_global_topic_retire_runs_v1", runs)
            .putInt("fcm_global_topic_removed_total_v1", totalRemoved)
            .apply()

        Log.i(
            "KakaFcmTopicRetire",
            "legacy FCM topic retired removed=$removed " +
                "preserved=${preserved.size} token_preserved=true network_requests=0",
        )

        return mapOf(
            "retired" to true,
            "removed" to removed,
            "preserved" to preserved.size,
            "tokenPreserved" to true,
            "networkRequests" to 0,
        )
    }
}
