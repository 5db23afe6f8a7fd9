package com.talderex.novel

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the parts that Android and the Dart side play around the app: it launches MainActivity, sends calls
 * through the engine's messenger, and does what the system would do when the code starts the service or
 * asks for permissions. It computes no answer of a job.
 */
class AndroidHost {
  init {
    // Each launch is a new process on a device; here FileProvider's static roots would keep the files folder of
    // an earlier test's app.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
  }

  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  val activity: MainActivity = controller.get()
  private val application = shadowOf(activity.application)
  private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
  private val shown = HashSet<Notification>()

  /**
   * Sends a call as the Dart side does, then carries out the service start it recorded; [whileRunning] runs
   * while that service's download goes on.
   */
  fun send(
    channel: String,
    method: String,
    arguments: Map<String, Any?> = emptyMap(),
    whileRunning: () -> Unit = {},
  ): Reply {
    val reply = Reply()
    messenger.send("com.talderex.novel/$channel", MethodCall(method, arguments), reply)
    runServices(whileRunning)
    return reply
  }

  fun call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): String =
    send(channel, method, arguments).await()

  /** A started service runs until its download has ended and it stops itself; then it is destroyed. */
  private fun runServices(whileRunning: () -> Unit) {
    val intent = application.nextStartedService ?: return
    val service = Robolectric.buildService(UpdateDownloadService::class.java, intent).create()
      .startCommand(0, 1)
    whileRunning()
    val deadline = System.currentTimeMillis() + 60_000
    while (!shadowOf(service.get()).isStoppedBySelf) {
      check(System.currentTimeMillis() < deadline) { "the download did not end" }
      Thread.sleep(10)
    }
    service.destroy()
  }

  fun grant(vararg permissions: String) = application.grantPermissions(*permissions)

  fun rationale(permission: String) =
    shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)

  /** The permission dialog closes with the current grants; Android hands them back to the activity. */
  fun answer() {
    val dialog = shadowOf(activity).nextStartedActivityForResult.intent
    val names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    val results = names.map { activity.checkSelfPermission(it) }.toIntArray()
    val data = Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, data)
  }

  fun addMedia(video: Boolean) {
    val uri = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, if (video) "item.mp4" else "item.jpg")
      put(MediaStore.MediaColumns.MIME_TYPE, if (video) "video/mp4" else "image/jpeg")
    }
    activity.contentResolver.insert(uri, values)
  }

  fun destroy() {
    controller.pause().stop().destroy()
  }

  /** The notifications posted since the last look, as "title | text", with where a tap leads. */
  fun newNotifications(): List<String> {
    val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
    return manager.allNotifications.filter { shown.add(it) }.map { notification ->
      val extras = notification.extras
      val tap = notification.contentIntent?.let { shadowOf(it).savedIntent }
      "${extras.getString(Notification.EXTRA_TITLE)} | ${extras.getString(Notification.EXTRA_TEXT)}" +
        (tap?.let { " -> ${it.action} ${it.data}" } ?: "")
    }
  }

  class Reply : MethodChannel.Result {
    private val done = CountDownLatch(1)
    @Volatile var value: Any? = null
    @Volatile var line: String? = null

    override fun success(result: Any?) {
      value = result
      finish("success $result")
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
      finish("error $errorCode $errorMessage")

    override fun notImplemented() = finish("notImplemented")

    private fun finish(text: String) {
      line = text
      done.countDown()
    }

    /** Waits for the reply, running what other threads post to the main thread meanwhile. */
    fun await(): String {
      val deadline = System.currentTimeMillis() + 30_000
      while (!done.await(10, TimeUnit.MILLISECONDS)) {
        check(System.currentTimeMillis() < deadline) { "no reply" }
        shadowOf(Looper.getMainLooper()).idle()
      }
      return line!!
    }
  }
}
