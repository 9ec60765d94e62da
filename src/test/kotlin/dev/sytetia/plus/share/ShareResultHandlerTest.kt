/*
 * Robolectric tests for ShareResultHandler. A share begins with a MethodChannel result;
 * SharePlusPendingIntent records the chosen target from its broadcast; onActivityResult with code
 * 22643 answers the pending share. Answers records every reply so its count and order can be
 * checked.
 */
package dev.sytetia.plus.share

import android.content.ComponentName
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareResultHandlerTest {
  private val context = RuntimeEnvironment.getApplication()
  private val handler = ShareResultHandler(context)

  /**
   * Records success values, error codes and notImplemented in the order they arrive.
   */
  private class Answers : MethodChannel.Result {
    val values = mutableListOf<Any?>()
    override fun success(result: Any?) { values.add(result) }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { values.add(errorCode) }
    override fun notImplemented() { values.add("notImplemented") }
  }

  /**
   * Delivers the chosen-target broadcast straight to onReceive, without a PendingIntent.
   */
  private fun chosen(target: ComponentName) =
    SharePlusPendingIntent().onReceive(context, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, target))

  @Test
  fun chosenTargetAnswersTheShareOnce() {
    val caller = Answers()
    handler.beginShare(caller)
    val callback = PendingIntent.getBroadcast(
      context, 0, Intent(context, SharePlusPendingIntent::class.java), PendingIntent.FLAG_MUTABLE,
    )
    // What the share sheet does once a target is picked.
    callback.send(context, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.chat", "com.chat.ShareActivity")))
    // Idling the looper delivers the broadcast sent through the PendingIntent before the result
    // arrives.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(handler.onActivityResult(22643, 0, null))
    // The repeat still returns true, but it adds no second answer.
    assertTrue(handler.onActivityResult(22643, 0, null))
    // The answer is the flattened component name, package/class.
    assertEquals(listOf("com.chat/com.chat.ShareActivity"), caller.values)
  }

  @Test
  fun secondShareInFlightAnswersFirstUnavailableAndOtherCodesPass() {
    val first = Answers()
    val second = Answers()
    handler.beginShare(first)
    chosen(ComponentName("com.mail", "com.mail.Compose"))
    handler.beginShare(second)
    // Starting a second share answers the first with this error code.
    assertEquals(listOf("dev.sytetia.plus/share/unavailable"), first.values)
    // Other request codes return false and answer nothing.
    assertFalse(handler.onActivityResult(1, 0, null))
    assertTrue(second.values.isEmpty())
    assertTrue(handler.onActivityResult(22643, 0, null))
    // No target was chosen for the second share, so its recorded answer is an empty string.
    assertEquals(listOf(""), second.values)
  }
}
