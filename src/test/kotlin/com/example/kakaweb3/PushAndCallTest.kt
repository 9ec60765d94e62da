/*
 * Robolectric tests that deliver FCM and JPush pushes and check what happens next: which pushes
 * ring a native incoming-call notification, which reach Dart, which notifications stay shown, and
 * how the call screen closes. Each test first sets this process's importance with state(), because
 * the expected outcome depends on foreground or background. It then hands a push to the Firebase
 * service, the JPush receiver or NativeCallStore directly. It waits with Dart.settle() and
 * inspects the posted notifications, the started activities and the calls recorded by
 * Dart.methods. Call ids are random, so every call in a test gets its own notification.
 */
package com.example.kakaweb3

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import cn.jpush.android.api.NotificationMessage
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.util.UUID
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PushAndCallTest {
  /**
   * Robolectric's application, which every helper below uses as its context.
   */
  private val app: Application = RuntimeEnvironment.getApplication()
  private val nm get() = app.getSystemService(NotificationManager::class.java)!!
  /**
   * The tests expect both FG and VISIBLE to count as foreground (see the VISIBLE case in the JPush
   * arrival test), and CACHED to count as background.
   */
  private val FG = RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  private val VISIBLE = RunningAppProcessInfo.IMPORTANCE_VISIBLE
  private val BG = RunningAppProcessInfo.IMPORTANCE_CACHED

  /**
   * A fresh random id on each call, so calls in one test, and in each pass of a loop, do not share
   * a notification.
   */
  private fun id() = "call-" + UUID.randomUUID()
  /**
   * Replaces the shadow's process list with a single entry for this pid at the given importance,
   * so the code under test sees the app in that state.
   */
  private fun state(importance: Int) = shadowOf(app.getSystemService(ActivityManager::class.java))
    .setProcesses(listOf(RunningAppProcessInfo().also { it.pid = Process.myPid(); it.importance = importance }))
  /**
   * Gives the notification posted under id n, or null once it is cancelled or if it was never
   * posted.
   */
  private fun shown(n: Int) = shadowOf(nm).getNotification(n)
  /**
   * Looks up the call's ringing notification at the id NativeCallStore derives from the call id.
   */
  private fun ring(c: String) = shown(NativeCallStore.notificationIdFor(c))
  /**
   * The pairs become the push data; the remaining arguments are fixed, and the tests read a true
   * result as "claimed as a call".
   */
  private fun claim(vararg e: Pair<String, String>) = NativeCallStore.handleIncomingPush(app, mapOf(*e), "Ann", "b", "fcm")
  /**
   * Posts a notification under n before delivering the arrival, imitating the SDK, so tests can
   * check whether the receiver cancels JPush's copy.
   */
  private fun jpush(n: Int, extras: String) {
    nm.notify(n, Notification.Builder(app, "j").setSmallIcon(android.R.drawable.sym_def_app_icon).build())
    KakaJPushDebugReceiver().onNotifyMessageArrived(app, NotificationMessage(n, "T", "B", extras))
  }
  private fun fcm() = Robolectric.buildService(KakaFirebaseMessagingService::class.java).create().get()
  private fun screen(i: Intent) = Robolectric.buildActivity(KakaIncomingCallActivity::class.java, i).setup().get()
  /**
   * Forces background and asserts that the push is claimed. It returns a copy of the intent stored
   * in the ringing notification's full-screen PendingIntent, so the screen opens as the
   * notification would open it.
   */
  private fun ringing(c: String, vararg e: Pair<String, String>): Intent {
    state(BG)
    assertTrue(claim("type" to "rtc_call", "call_id" to c, *e))
    return Intent(shadowOf(ring(c).fullScreenIntent).savedIntent)
  }
  /**
   * Flattens the view tree depth-first, listing each parent before its children.
   */
  private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())
  /**
   * Buttons are TextViews, so they appear in this list as well; the button tests rely on that.
   */
  private fun texts(a: KakaIncomingCallActivity) = views(a.window.decorView).filterIsInstance<TextView>()
  /**
   * Takes the next started activity from the shadow, so two calls return two different starts.
   */
  private fun started() = shadowOf(app).nextStartedActivity
  /**
   * Advances the main looper clock by ms and runs every task that falls due.
   */
  private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

  @Test
  fun fcmBridgesPushesAndTokensAndRingsBackgroundCallsOnlyNatively() {
    val dart = Dart.launch()
    val s = fcm()
    val c = id()
    state(FG)
    // The notification's title and body replace "__title" ("old" becomes "Hi") and add "__body",
    // and the message id is added, as the map asserted below shows.
    s.onMessageReceived(RemoteMessage(mapOf("type" to "order", "__title" to "old"), RemoteMessage.Notification("Hi", "Body"), "m1"))
    state(BG)
    s.onMessageReceived(RemoteMessage(mapOf("type" to "rtc_call", "call_id" to c, "caller_name" to "Bob"), RemoteMessage.Notification("Bob", "calling")))
    s.onNewToken("tok")
    Dart.settle()
    // Only the foreground order push reaches Dart; the background call push does not.
    assertEquals(listOf(mapOf("type" to "order", "__title" to "Hi", "__body" to "Body", "google.message_id" to "m1")), dart.methods("foregroundMessage"))
    assertEquals(listOf("tok"), dart.methods("tokenRefreshed"))
    assertEquals("tok", app.getSharedPreferences("kaka_push_native", 0).getString("last_fcm_token", null))
    val n = ring(c)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(n.channelId).importance)
    val i = shadowOf(n.fullScreenIntent).savedIntent
    assertEquals(KakaIncomingCallActivity::class.java.name, i.component!!.className)
    // The full-screen intent carries the call id and caller name, and also the notification title
    // and body under "__title" and "__body".
    assertEquals(listOf(c, "Bob", "Bob", "calling"), listOf("call_id", "caller_name", "__title", "__body").map { i.getStringExtra(it) })
    val acts = n.actions.map { shadowOf(it.actionIntent).savedIntent }
    // The actions come in the order decline, then answer, and each one names its call.
    assertEquals(listOf("decline" to c, "answer" to c), acts.map { it.getStringExtra("kaka_rtc_native_action") to it.getStringExtra("call_id") })
  }

  @Test
  fun jpushRegistrationAndNotificationTapReachDart() {
    val dart = Dart.launch()
    val r = KakaJPushDebugReceiver()
    // The padded id is trimmed and the blank one is dropped, so Dart gets only "rid1".
    r.onRegister(app, " rid1 ")
    r.onRegister(app, "  ")
    r.onConnected(app, true)
    r.onConnected(app, false)
    // The nested object "n" should reach Dart as its JSON text; "x":null should be left out of the
    // map.
    r.onNotifyMessageOpened(app, NotificationMessage(7, "T", "B", """{"type":"chat_message","n":{"a":1},"x":null}"""))
    Dart.settle()
    assertEquals(listOf("rid1"), dart.methods("jpushRegistrationReady"))
    assertEquals(listOf(true, false), dart.methods("jpushConnectionChanged"))
    val i = started()
    assertEquals(MainActivity::class.java.name, i.component!!.className)
    assertEquals(listOf("chat_message", "notification_click"), listOf("type", "kaka_push_open_event").map { i.getStringExtra(it) })
    // Besides the extras, the map holds the transport, title, body, the notification id as an Int
    // and the open-event marker.
    val m = mapOf("type" to "chat_message", "n" to """{"a":1}""", "kaka_push_transport" to "jpush", "__title" to "T", "__body" to "B",
      "jpush_notification_id" to 7, "kaka_push_open_event" to "notification_click")
    assertEquals(listOf(m), dart.methods("notificationOpened"))
  }

  @Test
  fun jpushArrivalClaimsBackgroundCallsAndBridgesForegroundPushes() {
    val dart = Dart.launch()
    val c = id()
    val f = id()
    state(BG)
    // A background call is claimed: its JPush copy, 101, is cancelled and the native ring is
    // shown.
    jpush(101, """{"type":"rtc_call","call_id":"$c"}""")
    // A background order stays shown (102) and does not reach Dart.
    jpush(102, """{"type":"order"}""")
    state(VISIBLE)
    // VISIBLE counts as foreground here. A call named only by kaka_push_source_type does not ring,
    // and its JPush copy, 103, is removed.
    jpush(103, """{"kaka_push_source_type":"rtc_call","call_id":"$f"}""")
    jpush(104, """{"type":"order"}""")
    Dart.settle()
    assertNotNull(ring(c))
    assertNull(ring(f))
    // Traced: 101 removed, 102 shown, 103 removed, 104 shown.
    assertEquals(listOf(null, 102, null, 104), (101..104).map { shown(it)?.let { _ -> it } })
    assertEquals(listOf(103, 104), dart.methods("foregroundMessage").map { (it as Map<*, *>)["jpush_notification_id"] })
  }

  @Test
  fun mutedChatLosesItsCopyAndReachesDartOnlyInForeground() {
    val dart = Dart.launch()
    // One conversation id per line; "  conv-m  " must still match after trimming.
    File(app.filesDir, "kaka_chat_muted_conversations_v1.txt").writeText("other\n  conv-m  \n")
    // A padded, mixed-case type still counts as a chat message.
    val e = """{"type":" Chat_Message ","conversation_id":"conv-m"}"""
    state(BG)
    jpush(201, e)
    Dart.settle()
    assertTrue(dart.methods("foregroundMessage").isEmpty())
    state(FG)
    jpush(202, e)
    jpush(203, """{"type":"chat_message","conversation_id":"conv-x"}""")
    Dart.settle()
    // Traced: both muted copies (201, 202) are cancelled, and the unmuted 203 stays shown.
    assertEquals(listOf(null, null, 203), (201..203).map { shown(it)?.let { _ -> it } })
    // In foreground the muted push still reaches Dart, flagged to suppress the alert; the unmuted
    // one has no flag.
    assertEquals(listOf(true, null), dart.methods("foregroundMessage").map { (it as Map<*, *>)["kaka_push_suppress_alert"] })
  }

  @Test
  fun callScreenShowsCallerAndItsButtonsCloseTheCallAndOpenTheApp() {
    for ((label, action) in listOf("Answer" to "answer", "Decline" to "decline")) {
      val c = id()
      // The padded name is shown trimmed, and "VIDEO" selects the video wording.
      val a = screen(ringing(c, "caller_name" to " Ann ", "call_type" to "VIDEO"))
      val t = texts(a)
      assertTrue(t.map { it.text.toString() }.containsAll(listOf("Ann", "Incoming video call")))
      t.first { it is Button && it.text == label }.performClick()
      assertTrue(a.isFinishing)
      assertNull(ring(c))
      val i = started()
      assertEquals(MainActivity::class.java.name, i.component!!.className)
      // The caller name reaches MainActivity untrimmed, as " Ann ".
      assertEquals(listOf(action, "rtc_call", c, " Ann "), listOf("kaka_rtc_native_action", "type", "call_id", "caller_name").map { i.getStringExtra(it) })
    }
  }

  @Test
  fun callScreenClosesOnTimeoutAndWhenStoredStateLeavesRinging() {
    val c = id()
    val a = screen(ringing(c))
    // Still open after 59 s but closed by 60 s, so the ring timeout falls within the last second.
    idle(59_000)
    assertFalse(a.isFinishing)
    idle(1_000)
    assertTrue(a.isFinishing)
    assertNull(ring(c))
    val d = id()
    val b = screen(ringing(d))
    val p = app.getSharedPreferences("FlutterSharedPreferences", 0)
    // The stored state lives under the "flutter." prefix as "state|number"; "ringing" keeps the
    // screen open.
    p.edit().putString("flutter.kaka_rtc_native_state_$d", "ringing|1").commit()
    idle(1_000)
    assertFalse(b.isFinishing)
    // A padded "ended" closes the screen within 200 ms and cancels its ring.
    p.edit().putString("flutter.kaka_rtc_native_state_$d", " ended|2 ").commit()
    idle(200)
    assertTrue(b.isFinishing)
    assertNull(ring(d))
  }

  @Test
  fun dismissClosesOnlyItsCallAndAnActionInTheIntentActsWithoutUi() {
    val c = id()
    val a = screen(ringing(c))
    // Dismissing another call's id leaves this screen open.
    KakaIncomingCallActivity.dismissByCallId(id())
    assertFalse(a.isFinishing)
    NativeCallStore.closeNativeCall(app, c)
    assertTrue(a.isFinishing)
    assertNull(ring(c))
    val d = id()
    // The padded, capitalised " Answer " is acted on at once: the screen finishes without showing
    // buttons and forwards "answer".
    val b = screen(Intent(app, KakaIncomingCallActivity::class.java).putExtra("call_id", d).putExtra("kaka_rtc_native_action", " Answer "))
    assertTrue(b.isFinishing)
    assertTrue(texts(b).none { it is Button })
    assertEquals("answer", started().getStringExtra("kaka_rtc_native_action"))
    state(BG)
    // The call that was already answered is still claimed, but it does not ring again.
    assertTrue(claim("type" to "rtc_call", "call_id" to d))
    assertNull(ring(d))
  }

  @Test
  fun rtcCallIsDetectedByEitherKeyAndRingsOnceAcrossTransports() {
    state(BG)
    assertFalse(claim("type" to "chat_message", "call_id" to id()))
    // A blank call_id together with an empty source id is not enough to claim the push.
    assertFalse(claim("type" to "rtc_call", "call_id" to " ", "kaka_push_source_id" to ""))
    assertFalse(PushNotificationFilter.tryConsume(app, "not json", "t", "b", "jpush"))
    val c = id()
    val d = id()
    // The type is matched after trimming and case folding; call_id wins over kaka_push_source_id,
    // so only c rings.
    assertTrue(claim("type" to " RTC_CALL ", "call_id" to c, "kaka_push_source_id" to d))
    assertNotNull(ring(c))
    assertNull(ring(d))
    // With no call_id, the trimmed kaka_push_source_id names the call, so d rings.
    fcm().onMessageReceived(RemoteMessage(mapOf("kaka_push_source_type" to " Rtc_Call ", "kaka_push_source_id" to " $d ")))
    assertNotNull(ring(d))
    nm.cancel(NativeCallStore.notificationIdFor(d))
    // After d's ring is cancelled, a JPush for d loses its copy and does not ring a second time.
    jpush(301, """{"type":"rtc_call","call_id":"$d"}""")
    assertNull(shown(301))
    assertNull(ring(d))
    state(FG)
    assertFalse(claim("type" to "rtc_call", "call_id" to id()))
  }
}
