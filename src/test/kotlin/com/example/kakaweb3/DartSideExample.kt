package com.example.kakaweb3

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity as the host does, sends each call of a file (one a line:
 * channel, method, JSON arguments) as Dart would, and prints the replies and the calls sent to Dart.
 * mvn -q test -Dtest=DartSideExample -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
  @Test
  fun run() {
    val dart = Dart.launch()
    dart.messenger.dartListener = { channel, method, arguments -> println("<- $channel $method $arguments") }
    for (line in File(System.getProperty("calls") ?: "examples/calls.txt").readLines()) {
      val parts = line.trim().split(Regex("\\s+"), limit = 3)
      if (parts.size < 2 || parts[0].startsWith("#")) continue
      val arguments = parts.getOrNull(2)?.let { plain(JSONTokener(it).nextValue()) }
      println("-> ${parts[0]} ${parts[1]} ${arguments ?: ""}")
      println("   ${dart.call(parts[0], parts[1], arguments, waitMs = 20_000)}")
    }
    Dart.settle()
  }

  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}
