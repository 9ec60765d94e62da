/* Stand-in for Flutter's MethodChannel: a named channel on the stand-in BinaryMessenger. */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    messenger.setMethodCallHandler(name, handler)
  }

  /**
   * Unlike Flutter's MethodChannel, there is no overload taking a Result for Dart's reply.
   */
  fun invokeMethod(method: String, arguments: Any?) {
    messenger.invokeFromNative(name, method, arguments)
  }
}
