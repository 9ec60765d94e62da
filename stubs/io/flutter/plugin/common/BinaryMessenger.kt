/*
 * Stand-in for Flutter's BinaryMessenger. Messages are not encoded: a call from the Dart side
 * (channel, method, arguments) goes to the handler set on that channel, and its reply comes back
 * through the given Result; a channel with no handler answers notImplemented. Calls the native
 * side sends with invokeMethod go to the listener the Dart side sets.
 */
package io.flutter.plugin.common

class BinaryMessenger {
  private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  /** The Dart side: receives (channel, method, arguments) of every invokeMethod. */
  @Volatile
  var dartListener: ((String, String, Any?) -> Unit)? = null

  fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    synchronized(handlers) {
      if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
  }

  /** Delivers a call from the Dart side; call it on the main thread, as the engine does. */
  fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
    val handler = synchronized(handlers) { handlers[channel] }
    if (handler == null) {
      result.notImplemented()
    } else {
      handler.onMethodCall(MethodCall(method, arguments), result)
    }
  }

  fun invokeFromNative(channel: String, method: String, arguments: Any?) {
    dartListener?.invoke(channel, method, arguments)
  }
}
