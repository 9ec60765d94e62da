/*
 * Robolectric tests for the floating call bubble. The rtc_overlay channel asks for the overlay
 * permission and starts, hides or stops KakaMarketOverlayServiceV4, and the tests run the service
 * by hand from the intents the channel started. Bubbles are read as the TextViews the service
 * added to its window manager, and touches are dispatched straight to them. The main looper is
 * moved on so dock animations finish. The last tests follow a tap, the notification and its
 * hang-up action back to MainActivity and the openCall and endCall calls sent to Dart.
 */
package com.example.kakaweb3

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.MotionEvent.*
import android.view.View
import android.view.WindowManager.LayoutParams
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
  private val app = RuntimeEnvironment.getApplication()
  private val ch = "com.kakaweb3.app/rtc_overlay"
  private val main = MainActivity::class.java.name

  /**
   * The overlay permission is granted by default, and tests that need it refused turn it off
   * first.
   */
  @Before
  fun grant() = ShadowSettings.setCanDrawOverlays(true)

  private fun started(): Intent? = shadowOf(app).nextStartedService

  /**
   * Builds a fresh service and delivers the intent through onStartCommand with start id 1.
   */
  private fun run(i: Intent) = Robolectric.buildService(KakaMarketOverlayServiceV4::class.java, i).create().startCommand(0, 1)

  private fun bubbles(s: KakaMarketOverlayServiceV4) = Shadow.extract<ShadowWindowManagerImpl>(s.windowManager).views.filterIsInstance<TextView>()

  private fun lp(v: View) = v.layoutParams as LayoutParams

  private fun show(d: Dart, sec: Int = 75): Intent {
    assertEquals(true, d.call(ch, "show", mapOf("callId" to "c1", "peerName" to "Ann", "elapsedSeconds" to sec)).value)
    return started()!!
  }

  /**
   * Dart is attached after create and before start and resume, so calls the activity sends on
   * resume are recorded.
   */
  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).create().let { c -> c to Dart(c.get()).also { c.start().resume() } }

  private fun touch(v: View, action: Int, x: Float, y: Float = 200f) {
    val t = SystemClock.uptimeMillis()
    v.dispatchTouchEvent(obtain(t, t, action, x, y, 0))
  }

  /**
   * A drag sends a down, two moves ending at x1 and an up. The moves and the up use y1, while the
   * down uses the default y.
   */
  private fun drag(v: View, x0: Float, x1: Float, y1: Float = 200f) {
    touch(v, ACTION_DOWN, x0)
    touch(v, ACTION_MOVE, (x0 + x1) / 2, y1)
    touch(v, ACTION_MOVE, x1, y1)
    touch(v, ACTION_UP, x1, y1)
  }

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun canDrawAndPrepareAskForOverlayPermissionOnce() {
    // The prompt flag is process-wide and never reset by the app: reset it so the test holds in any order.
    OverlayController::class.java.getDeclaredField("permissionPromptShown").apply { isAccessible = true }.setBoolean(null, false)
    ShadowSettings.setCanDrawOverlays(false)
    val d = Dart.launch()
    assertEquals(false, d.call(ch, "canDraw").value)
    assertEquals(false, d.call(ch, "prepare").value)
    assertEquals(false, d.call(ch, "prepare").value)
    // Drains every started activity. Exactly one overlay-settings request for this package is
    // expected across canDraw and both prepare calls.
    val asks = generateSequence { shadowOf(app).nextStartedActivity }.toList()
    assertEquals(listOf("package:${app.packageName}"), asks.filter { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }.map { "${it.data}" })
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, d.call(ch, "canDraw").value)
    assertEquals(true, d.call(ch, "prepare").value)
  }

  @Test
  fun withoutPermissionShowFailsAndNoServiceStarts() {
    ShadowSettings.setCanDrawOverlays(false)
    val d = Dart.launch()
    assertEquals(false, d.call(ch, "show", mapOf("peerName" to "Ann")).value)
    assertEquals(true, d.call(ch, "hideWindow").value)
    assertNull(started())
  }

  @Test
  fun showHideAndStopDriveTheForegroundBubbleService() {
    val d = Dart.launch()
    val i = show(d)
    assertEquals(KakaMarketOverlayServiceV4::class.java.name, i.component!!.className)
    assertEquals("c1", i.getStringExtra("callId"))
    val c = run(i)
    val s = c.get()
    val n = shadowOf(s).lastForegroundNotification
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(n.channelId))
    // 75 elapsed seconds show as 01:15, and 3601 later shows as 60:01, so minutes are not wrapped
    // into hours.
    assertTrue(bubbles(s).single().text.endsWith("Ann 01:15"))
    // The icon span draws with the service's resources: its bottom on the baseline, then 2.5 dp lower.
    val moves = mutableListOf<Float>()
    val canvas = object : Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)) {
      override fun translate(dx: Float, dy: Float) = super.translate(dx, dy).also { moves += dy }
    }
    val span = (bubbles(s).single().text as Spanned).getSpans(0, 1, ImageSpan::class.java).single()
    val paint = Paint()
    span.draw(canvas, " ", 0, 1, 0f, 0, 30, 40, paint)
    // Trace: the single translate is expected to equal bottom 40, less the drawable's bottom and
    // the font descent, plus 2.5 dp rounded to whole pixels.
    assertEquals(listOf(40f - span.drawable.bounds.bottom - paint.fontMetricsInt.descent + (s.resources.displayMetrics.density * 2.5f + 0.5f).toInt()), moves)
    // Later starts reach the same service instance, so a new show updates its one bubble.
    s.onStartCommand(show(d, 3601), 0, 2)
    assertTrue(bubbles(s).single().text.endsWith("Ann 60:01"))
    assertEquals(true, d.call(ch, "hideWindow").value)
    // The hide intent removes the bubble but leaves the service alive, and a later show brings
    // exactly one bubble back.
    s.onStartCommand(started(), 0, 3)
    assertTrue(bubbles(s).isEmpty())
    assertFalse(s.isDestroyed)
    s.onStartCommand(show(d), 0, 4)
    assertEquals(1, bubbles(s).size)
    assertEquals(true, d.call(ch, "stop").value)
    assertEquals(i.component, shadowOf(app).nextStoppedService.component)
    c.destroy()
    assertTrue(bubbles(s).isEmpty())
    assertTrue(s.isDestroyed)
  }

  @Test
  fun releasedBubbleDocksToNearerEdgeAndReopensThere() {
    val d = Dart.launch()
    val c = run(show(d))
    val s = c.get()
    val v = bubbles(s).single()
    val w = app.resources.displayMetrics.widthPixels
    touch(v, ACTION_DOWN, 10f)
    touch(v, ACTION_MOVE, 200f, 300f)
    // The bubble follows the finger, so a move from x 10 to 200 puts it at 190.
    assertEquals(190, lp(v).x)
    assertTrue(s.isPressed)
    touch(v, ACTION_UP, 200f, 300f)
    // Released right of centre, it docks against the right edge within 200 ms of looper time, and
    // a new service reopens it at the same spot.
    idle(200)
    assertEquals(listOf(w - v.width, 220), listOf(lp(v).x, lp(v).y))
    assertFalse(s.isLeftSide || s.isPressed)
    c.destroy()
    val s2 = run(show(d)).get()
    val v2 = bubbles(s2).single()
    assertEquals(listOf(w - v.width, 220), listOf(lp(v2).x, lp(v2).y))
    // Dragging left by half the screen width carries it past centre, so it docks at x 0 and marks
    // the left side.
    drag(v2, 300f, 300f - w / 2)
    idle(200)
    assertEquals(0, lp(v2).x)
    assertTrue(s2.isLeftSide)
  }

  @Test
  fun touchDownStopsTheRunningDockAnimation() {
    val s = run(show(Dart.launch())).get()
    val v = bubbles(s).single()
    drag(v, 10f, 200f)
    idle(20)
    val x = lp(v).x
    // After 20 ms the dock is under way, past 190 but short of the right edge. A touch down must
    // then freeze it at that x.
    assertTrue(x in 191 until app.resources.displayMetrics.widthPixels - v.width)
    touch(v, ACTION_DOWN, 200f)
    idle(200)
    assertEquals(x, lp(v).x)
    assertTrue(s.isPressed)
  }

  @Test
  fun tapOrNotificationOpensTheCallInDartWhenMainActivityResumes() {
    val (c, d) = launch()
    val s = run(show(d)).get()
    // With MainActivity paused, a tap starts MainActivity instead of calling Dart. openCall
    // arrives only once the new intent is delivered and the activity resumes.
    c.pause()
    val v = bubbles(s).single()
    touch(v, ACTION_DOWN, 10f)
    touch(v, ACTION_UP, 10f)
    Dart.settle()
    assertTrue(d.methods("openCall").isEmpty())
    val i = shadowOf(app).nextStartedActivity
    assertEquals(main, i.component!!.className)
    c.newIntent(i).resume()
    Dart.settle { d.methods("openCall").isNotEmpty() }
    // The notification's content intent queues one more openCall, sent on the next resume only.
    // The second pause and resume add nothing, so the total is two.
    run(shadowOf(shadowOf(s).lastForegroundNotification.contentIntent).savedIntent)
    c.pause().resume()
    c.pause().resume()
    Dart.settle()
    assertEquals(2, d.methods("openCall").size)
  }

  @Test
  fun hangUpSendsEndCallAtOnceOrAfterTheAppOpens() {
    val (c, d) = launch()
    val s = run(show(d)).get()
    val hang = shadowOf(shadowOf(s).lastForegroundNotification.actions[0].actionIntent).savedIntent
    // The first notification action is hang-up. With the app open, endCall goes to Dart at once.
    run(hang)
    Dart.settle { d.methods("endCall").isNotEmpty() }
    assertEquals(1, d.methods("endCall").size)
    // With the activity destroyed, hang-up starts MainActivity and sends nothing yet. The next
    // launched engine then receives endCall once.
    c.pause().stop().destroy()
    shadowOf(app).clearNextStartedActivities()
    run(hang)
    Dart.settle()
    assertEquals(1, d.methods("endCall").size)
    assertEquals(main, shadowOf(app).nextStartedActivity.component!!.className)
    val (_, d2) = launch()
    Dart.settle { d2.methods("endCall").isNotEmpty() }
    assertEquals(1, d2.methods("endCall").size)
  }
}
