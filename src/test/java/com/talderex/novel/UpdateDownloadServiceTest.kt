/*
 * Runs the update download service against an HTTP server on a free local port. The server serves
 * a 20,000-byte package either at once or in two halves held apart by a latch. Each start runs the
 * service until it stops itself, so the file, saved state and notifications can be checked right
 * after. The tests cover a finished download, an HTTP error, and clearing midway.
 */
package com.talderex.novel

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateDownloadServiceTest {
  private val host = AndroidHost()
  /**
   * Byte i holds the low eight bits of i, so the values wrap every 256 and a shifted or cut copy
   * fails assertArrayEquals.
   */
  private val packageBytes = ByteArray(20_000) { it.toByte() }
  /**
   * Until this is released, the slow handler's thread blocks after sending the first 10,000 bytes.
   */
  private val sendRest = CountDownLatch(1)
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/update.apk") { exchange ->
      exchange.sendResponseHeaders(200, packageBytes.size.toLong())
      exchange.responseBody.use { it.write(packageBytes) }
    }
    // Sends half of the package, then the rest once the test lets it.
    createContext("/slow.apk") { exchange ->
      exchange.sendResponseHeaders(200, packageBytes.size.toLong())
      exchange.responseBody.use {
        it.write(packageBytes, 0, 10_000)
        it.flush()
        sendRest.await()
        it.write(packageBytes, 10_000, 10_000)
      }
    }
    start()
  }
  /**
   * Data goes to this path plus ".part" while downloading; the finished file is this path itself.
   */
  private val destination = File(host.activity.filesDir, "update.apk")

  @After
  fun stopServer() = server.stop(0)

  private fun start(path: String, version: String = "2.0.0", whileRunning: () -> Unit = {}) = host.send(
    "update_download",
    "start",
    mapOf(
      "taskId" to "task",
      "version" to version,
      "url" to "http://127.0.0.1:${server.address.port}$path",
      "destination" to destination.path,
    ),
    whileRunning,
  ).await()

  /**
   * Waits for the reply, then returns its raw map, or null when no state is saved.
   */
  private fun state() = host.send("update_download", "state").also { it.await() }.value as Map<*, *>?

  @Test
  fun startDownloadsThePackageAndOffersToInstallIt() {
    // A blank version is rejected, and the next line shows nothing was saved for it.
    assertEquals("error invalid_arguments 下载参数不完整", start("/update.apk", version = " "))
    assertEquals(null, state())
    assertEquals("success true", start("/update.apk"))
    assertArrayEquals(packageBytes, destination.readBytes())
    assertFalse(File("${destination.path}.part").exists())
    val complete = state()!!
    // A progress of 1.0 and 20,000 total bytes match the Content-Length the server sent.
    assertEquals(listOf("complete", 1.0, 20_000L), listOf(complete["phase"], complete["progress"], complete["totalBytes"]))
    assertEquals(
      listOf(
        "新版本下载完成 | 点击安装新版本 -> android.intent.action.VIEW " +
          "content://com.talderex.novel.com.bbflight.background_downloader.fileprovider/files/update.apk",
      ),
      host.newNotifications(),
    )
  }

  @Test
  fun httpErrorFailsTheDownload() {
    start("/missing.apk", version = "2.0.1")
    val failed = state()!!
    assertEquals(listOf("failed", "下载地址响应异常：404", "2.0.1", destination.path),
      listOf(failed["phase"], failed["message"], failed["version"], failed["destination"]))
    assertEquals("新版本下载失败 | 下载地址响应异常：404", host.newNotifications().last().substringBefore(" ->"))
  }

  @Test
  fun clearDuringADownloadDeletesTheFilesAndForgetsTheState() {
    start("/update.apk")
    // whileRunning runs before runServices waits for the stop, so the clear arrives while the
    // download is still going.
    start("/slow.apk") {
      // Clear comes once the first half has reached the partial file.
      val deadline = System.currentTimeMillis() + 30_000
      while (File("${destination.path}.part").length() < 10_000) {
        check(System.currentTimeMillis() < deadline) { "the first half did not arrive" }
        Thread.sleep(10)
      }
      assertEquals("success null", host.call("update_download", "clear"))
      sendRest.countDown()
    }
    assertFalse(destination.exists())
    assertFalse(File("${destination.path}.part").exists())
    assertEquals(null, state())
  }
}
