/*
 * Runs the app's Flutter method channels from JVM tests. A launched MainActivity's engine
 * messenger takes calls as if they came from Dart, and every call the app sends back is recorded
 * in received. call hands a Reply to the messenger, then pumps the main looper through settle
 * until the reply completes or the wait runs out. A call still pending after waitMs comes back
 * with done false rather than failing.
 */
package com.example.kakaweb3

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Dart side under Robolectric: calls the app's channels through its engine and records the calls sent back. */
class Dart(val activity: MainActivity) {
  val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
  val received = mutableListOf<Triple<String, String, Any?>>()

  init {
    // The listener and methods both lock received, so a read never sees the list in the middle of
    // an add.
    messenger.dartListener = { channel, method, arguments -> synchronized(received) { received.add(Triple(channel, method, arguments)) } }
  }

  class Reply : MethodChannel.Result {
    /**
     * done is set last in each callback, after value and error, so the volatile read in settle's
     * check sees a finished reply.
     */
    @Volatile var done = false
    var value: Any? = null
    var error: String? = null

    override fun success(result: Any?) { value = result; done = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode; value = errorMessage; done = true }
    override fun notImplemented() { error = "notImplemented"; done = true }
    override fun toString() = if (error == null) "success $value" else "error $error $value"
  }

  fun call(channel: String, method: String, arguments: Any? = null, waitMs: Long = 5_000): Reply {
    val reply = Reply()
    messenger.callFromDart(channel, method, arguments, reply)
    settle(waitMs) { reply.done }
    return reply
  }

  fun methods(method: String): List<Any?> = synchronized(received) { received.filter { it.second == method }.map { it.third } }

  companion object {
    fun launch(intent: Intent? = null) = Dart(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get())

    /** Runs the main looper, moving its clock on, until [until] holds or [waitMs] of real time pass. */
    fun settle(waitMs: Long = 200, until: () -> Boolean = { false }) {
      // The deadline is in real time, but each pass moves the looper clock 10 ms, so looper time
      // runs ahead of real time. The do-while tries until at least once, even when waitMs is 0.
      val end = System.currentTimeMillis() + waitMs
      do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (until()) return
        Thread.sleep(2)
      } while (System.currentTimeMillis() < end)
    }
  }
}
