/*
 * JPush hands its extras as JSON text: they are read into a string map (blank or unparsable extras
 * read as empty) and the push goes to NativeCallStore, which decides whether it is claimed.
 */
package com.example.kakaweb3

import android.content.Context
import org.json.JSONObject

object PushNotificationFilter {
    fun tryConsume(context: Context, extras: String?, title: String?, content: String?, source: String): Boolean {
        val data = linkedMapOf<String, String>()
        runCatching {
            val json = JSONObject(extras.orEmpty().trim())
            for (key in json.keys()) {
                if (!json.isNull(key)) data[key] = json.get(key).toString()
            }
        }
        return NativeCallStore.handleIncomingPush(context, data, title, content, source)
    }
}
