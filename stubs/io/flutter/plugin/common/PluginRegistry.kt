/* Stand-in for Flutter's PluginRegistry: the activity-result listener a plugin registers. */
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
  fun interface ActivityResultListener {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
  }
}
