package com.talderex.novel

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android does and plays the Dart side from a file of calls (-Dcalls=FILE), one line at a
 * time; README.md lists the lines. Each reply and each new notification is printed. Surefire's default test
 * names do not match this class, so only `-Dtest=StartExample` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val host = AndroidHost()
    var waiting: AndroidHost.Reply? = null
    val lines = File(System.getProperty("calls")).readLines().map { it.trim() }
    for (line in lines.filter { it.isNotEmpty() && !it.startsWith("#") }) {
      println("> $line")
      val words = line.split(Regex("\\s+"))
      when (words[0]) {
        "grant" -> host.grant(*words.drop(1).toTypedArray())
        "rationale" -> host.rationale(words[1])
        "answer" -> host.answer()
        "media" -> host.addMedia(words[1] == "videos")
        "destroy" -> host.destroy()
        else -> {
          val arguments = words.drop(2).associate { word ->
            val (key, value) = word.split("=", limit = 2)
            key to when {
              value == "true" || value == "false" -> value.toBoolean()
              key == "destination" && !File(value).isAbsolute -> File(host.activity.filesDir, value).path
              else -> value
            }
          }
          val reply = host.send(words[0], words[1], arguments)
          if (words[1] == "request" && reply.line == null) {
            waiting = reply
            println("  waiting for the permission dialog")
          } else {
            println("  ${reply.await()}")
          }
        }
      }
      waiting?.line?.let {
        println("  request: $it")
        waiting = null
      }
      host.newNotifications().forEach { println("  notification: $it") }
    }
  }
}
