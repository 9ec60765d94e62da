/*
 * Robolectric tests for MainActivity's push and deep-link channels, driven through Dart and
 * checked by the replies and the calls sent back. The push tests cover the topic queue kept in the
 * Google app-id shared preferences, a single permission request in flight at a time, tokens and
 * JPush registration, and how launch and new intents become an initial message once and
 * notificationOpened afterwards. The link tests check that only the app's schemes and hosts are
 * passed on.
 */
package com.example.kakaweb3

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val push = "com.kakaweb3.app/push"
  private val link = "com.kakaweb3.app/deeplink"
  /**
   * gms reads the shared preferences fresh on each access, and queue writes with commit, so the
   * value is stored before the next channel call reads it.
   */
  private val gms get() = RuntimeEnvironment.getApplication()
    .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
  private var queue: String?
    get() = gms.getString("topic_operation_queue", null)
    set(v) { gms.edit().putString("topic_operation_queue", v).commit() }

  private fun start(i: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, i).setup()
  private fun view(u: String) = Intent(Intent.ACTION_VIEW, Uri.parse(u))
  private fun message(i: Intent) = Dart.launch(i).call(push, "getInitialMessage").value as Map<*, *>?

  @Test
  fun pushChannelIsAvailableAndRetiresLegacyGlobalTopic() {
    // Launch alone is expected to drop the kaka_global entry and keep the rest, trailing comma
    // included.
    queue = "S!kaka_global,S!news,"
    val d = Dart.launch()
    assertEquals("S!news,", queue)
    assertEquals(true, d.call(push, "isAvailable").value)
    // Trace: the plain and /topics/ forms of kaka_global give removed 3, while news and x give
    // preserved 2, with no network request.
    queue = "S!news,U!/topics/kaka_global,U!kaka_global,U!kaka_global,S!x,"
    val r = d.call(push, "retireLegacyGlobalTopic").value as Map<*, *>
    assertEquals(listOf(true, 3, 2, true, 0), listOf("retired", "removed", "preserved", "tokenPreserved", "networkRequests").map { r[it] })
    assertEquals("S!news,S!x,", queue)
    // Entries are trimmed around commas, and after a rewrite the queue ends with a comma even when
    // the input had none.
    queue = " S!/topics/kaka_global , S!a"
    val s = d.call(push, "subscribeGlobal")
    // subscribeGlobal is expected to answer with neither error nor value while still retiring the
    // legacy entry.
    assertNull(s.error ?: s.value)
    assertEquals("S!a,", queue)
    queue = "U!kaka_global,"
    assertEquals(1, (d.call(push, "retireLegacyGlobalTopic").value as Map<*, *>)["removed"])
    assertEquals("", queue)
    // Only the exact topic name matches. kaka_global_2 stays, and with nothing removed the queue
    // is left as written, with no comma added.
    queue = "S!a,S!kaka_global_2"
    assertEquals(0, (d.call(push, "retireLegacyGlobalTopic").value as Map<*, *>)["removed"])
    assertEquals("S!a,S!kaka_global_2", queue)
  }

  @Test
  fun requestPermissionGrantsAndAllowsOneRequestAtATime() {
    val d = Dart.launch()
    val a = d.activity
    val app = shadowOf(a.application)
    app.denyPermissions(POST_NOTIFICATIONS)
    // With the permission denied, the first request stays open. waitMs 100 only bounds how long
    // the test waits for it.
    val first = d.call(push, "requestPermission", waitMs = 100)
    assertFalse(first.done)
    assertEquals("permission_in_progress", d.call(push, "requestPermission").error)
    val req = shadowOf(a).lastRequestedPermission
    assertArrayEquals(arrayOf(POST_NOTIFICATIONS), req.requestedPermissions)
    // A result under another request code must leave the pending reply open.
    a.onRequestPermissionsResult(req.requestCode + 1, req.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
    assertFalse(first.done)
    // The permission is granted in the shadow before the matching result arrives, so both agree on
    // granted.
    app.grantPermissions(POST_NOTIFICATIONS)
    a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
    assertEquals("granted", first.value)
    assertEquals("granted", d.call(push, "requestPermission").value)
  }

  @Test
  fun requestPermissionDeniedOrCancelledAnswersDenied() {
    val d = Dart.launch()
    val a = d.activity
    shadowOf(a.application).denyPermissions(POST_NOTIFICATIONS)
    // An empty results array, as from a cancelled dialog, must answer denied just as an explicit
    // denial does.
    for (results in listOf(intArrayOf(PERMISSION_DENIED), intArrayOf())) {
      val r = d.call(push, "requestPermission", waitMs = 50)
      val req = shadowOf(a).lastRequestedPermission
      a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results)
      assertEquals("denied", r.value)
    }
  }

  @Test
  fun getTokenIsStableUntilDeleteToken() {
    val d = Dart.launch()
    val t = d.call(push, "getToken").value as String
    assertTrue(t.isNotEmpty())
    assertEquals(t, d.call(push, "getToken").value)
    val del = d.call(push, "deleteToken")
    assertTrue(del.done && del.error == null)
    val t2 = d.call(push, "getToken").value as String
    assertNotEquals(t, t2)
    assertTrue(t2.isNotEmpty())
  }

  @Test
  fun initializeJPushReportsRegistrationIdToDart() {
    // started is a static AtomicBoolean. It is reset by reflection so this test sees a fresh start
    // whatever ran before it.
    KakaJPushManager::class.java.getDeclaredField("started").run { isAccessible = true; (get(null) as AtomicBoolean).set(false) }
    val d = Dart.launch()
    assertEquals(false, d.call(push, "getJPushStarted").value)
    val r = d.call(push, "initializeJPush").value as Map<*, *>
    val id = r["registrationId"] as String
    assertTrue(id.isNotEmpty())
    assertEquals(true, r["started"])
    assertEquals(id.length, r["registrationIdLength"])
    assertEquals(id, d.call(push, "getJPushRegistrationId").value)
    assertEquals(true, d.call(push, "getJPushStarted").value)
    // jpushRegistrationReady arrives asynchronously, so the test waits for it before checking that
    // it was sent once with the same id.
    Dart.settle { d.methods("jpushRegistrationReady").isNotEmpty() }
    assertEquals(listOf(id), d.methods("jpushRegistrationReady"))
  }

  @Test
  fun pushLaunchGivesInitialMessageOnceAndNewIntentNotifiesOpened() {
    // Launch extras become the initial message with a transport tag: fcm for a google.message_id
    // extra, jpush for a cn.jpush.android key.
    val c = start(Intent().putExtra("google.message_id", "m1").putExtra("title", "Hi"))
    val d = Dart(c.get())
    assertEquals(mapOf("google.message_id" to "m1", "title" to "Hi", "kaka_push_transport" to "fcm"), d.call(push, "getInitialMessage").value)
    assertNull(d.call(push, "getInitialMessage").value)
    c.newIntent(Intent().putExtra("cn.jpush.android.MSG_ID", "j2"))
    Dart.settle { d.methods("notificationOpened").isNotEmpty() }
    assertEquals(listOf(mapOf("cn.jpush.android.MSG_ID" to "j2", "kaka_push_transport" to "jpush")), d.methods("notificationOpened"))
    assertNull(d.call(push, "getInitialMessage").value)
    // An intent without push keys gives no initial message.
    assertNull(message(Intent().putExtra("other", "x")))
  }

  @Test
  fun pushExtrasParsing() {
    // Number and boolean extras are handed over as strings, while the Bundle and int array extras
    // are dropped.
    val fcm = message(Intent().putExtra("type", "chat").putExtra("n", 3).putExtra("ok", true).putExtra("d", 1.5)
      .putExtra("b", Bundle()).putExtra("arr", intArrayOf(1)))!!
    assertEquals(mapOf("type" to "chat", "n" to "3", "ok" to "true", "d" to "1.5", "kaka_push_transport" to "fcm"), fcm)
    // When the JPush EXTRA JSON is present, the message is tagged jpush even next to
    // google.message_id. Its keys override same-named extras (k becomes new), nested objects stay
    // JSON text, numbers become strings, null values are dropped, ALERT becomes __body, and
    // __title from the JSON wins over the title extra.
    val jp = message(Intent().putExtra("google.message_id", "g").putExtra("k", "old")
      .putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "T").putExtra("cn.jpush.android.ALERT", "B")
      .putExtra("cn.jpush.android.EXTRA", """{"k":"new","__title":"X","o":{"a":1},"z":null,"i":2}"""))!!
    assertEquals("jpush", jp["kaka_push_transport"])
    assertEquals("B", jp["__body"])
    assertEquals(listOf("new", "X", """{"a":1}""", "2", false), listOf(jp["k"], jp["__title"], jp["o"], jp["i"], jp.containsKey("z")))
    // Unparsable EXTRA keeps every raw extra and adds the trimmed text under jpush_extras_raw.
    val raw = message(Intent().putExtra("cn.jpush.android.ALERT", "A").putExtra("cn.jpush.android.EXTRA", " {bad "))!!
    assertEquals(mapOf("cn.jpush.android.ALERT" to "A", "cn.jpush.android.EXTRA" to " {bad ", "kaka_push_transport" to "jpush", "__body" to "A", "jpush_extras_raw" to "{bad"), raw)
  }

  @Test
  fun initialLinkIsGivenOnceAndNewLinksGoToDeepLinkOpened() {
    val c = start(view("kaka://chat/1"))
    val d = Dart(c.get())
    assertEquals("kaka://chat/1", d.call(link, "getInitialLink").value)
    assertNull(d.call(link, "getInitialLink").value)
    c.newIntent(view("https://www.app-links.example/p?q=1"))
    Dart.settle { d.methods("deepLinkOpened").isNotEmpty() }
    assertEquals(listOf("https://www.app-links.example/p?q=1"), d.methods("deepLinkOpened"))
    assertNull(d.call(link, "getInitialLink").value)
    // A link to another host is not passed on, so deepLinkOpened stays at one call.
    c.newIntent(view("https://evil.example/p"))
    Dart.settle()
    assertEquals(1, d.methods("deepLinkOpened").size)
  }

  @Test
  fun deepLinkFilterAcceptsOnlyAppSchemesAndHosts() {
    // Accepted are the kakaweb3 scheme and https on the exact app host. Rejected are plain http,
    // subdomains and other schemes.
    for (u in listOf("kakaweb3://a", "https://app-links.example/x")) assertEquals(u, Dart.launch(view(u)).call(link, "getInitialLink").value)
    for (u in listOf("http://app-links.example/x", "https://x.app-links.example/x", "other://a"))
      assertNull(u, Dart.launch(view(u)).call(link, "getInitialLink").value)
  }

  @Test
  fun resumeFlushesPendingOverlayAction() {
    val c = start()
    val d = Dart(c.get())
    // The queued overlay action is expected to reach Dart on the rtc_overlay channel once the
    // activity passes through pause and resume.
    OverlayController.openCall(c.get())
    c.pause().resume()
    Dart.settle { d.methods("openCall").isNotEmpty() }
    assertEquals(listOf("com.kakaweb3.app/rtc_overlay"), d.received.filter { it.second == "openCall" }.map { it.first })
  }
}
