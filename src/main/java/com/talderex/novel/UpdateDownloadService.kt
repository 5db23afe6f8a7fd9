/*
 * Downloads a package file over HTTP inside a foreground service, saves its progress to shared
 * preferences and shows it in a single notification. The companion's start sends an intent to
 * onStartCommand, which checks the extras, records a "downloading" state and starts a background
 * thread running download. That thread streams the body into a ".part" file, renames it onto the
 * destination, writes a "complete" or "failed" state and then stops the service. The cancelled
 * flag and the connection field are shared by the main thread and the download thread. writeState
 * checks cancelled under the companion lock, so clear can block later writes, while state reads
 * the stored fields back as a map.
 */
package com.talderex.novel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class UpdateDownloadService : Service() {
  /**
   * Set by clear, by the clear action and by onDestroy; the read loop and writeState check it, and
   * once it is set the catch block reports nothing.
   */
  @Volatile private var cancelled = false
  /**
   * Published so the main thread can disconnect it, which makes a read that is blocked on the
   * network fail.
   */
  @Volatile private var connection: HttpURLConnection? = null
  /**
   * Holds the last percent shown, so the notification is posted again only when the whole percent
   * changes; -1 also means unknown length, matching the indeterminate notification posted at
   * start.
   */
  private var lastNotificationProgress = -1

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      actionStart -> {
        val taskId = intent.getStringExtra(extraTaskId)
        val version = intent.getStringExtra(extraVersion)
        val url = intent.getStringExtra(extraUrl)
        val destination = intent.getStringExtra(extraDestination)
        // Any missing or blank extra ends the service before it enters the foreground or writes
        // any state.
        if (taskId.isNullOrBlank() || version.isNullOrBlank() || url.isNullOrBlank() || destination.isNullOrBlank()) {
          stopSelf()
          return START_NOT_STICKY
        }
        // Cleared before writeState, which would otherwise drop the initial state if this instance
        // had already been marked cancelled.
        cancelled = false
        running = this
        lastNotificationProgress = -1
        writeState(
          phase = "downloading",
          taskId = taskId,
          version = version,
          url = url,
          destination = destination,
          receivedBytes = 0,
          totalBytes = -1,
          message = null,
        )
        // A zero percent and a -1 total produce the indeterminate "preparing" notification.
        startForeground(NOTIFICATION_ID, createNotification(0, -1))
        // Network and file work run off the main thread; download stops the service itself in its
        // finally block.
        thread(name = "talderex-update-download", start = true) {
          download(taskId, version, url, destination)
        }
      }

      actionClear -> {
        // Setting the flag before disconnecting makes the exception thrown on the download thread
        // take the silent cancel path.
        cancelled = true
        connection?.disconnect()
        stopForegroundCompat(removeNotification = true)
        stopSelf()
      }
    }
    return START_NOT_STICKY
  }

  private fun download(
    taskId: String,
    version: String,
    url: String,
    destination: String,
  ) {
    val targetFile = File(destination)
    // Writing to a sibling ".part" file means a half-written package never sits at the destination
    // path.
    val partialFile = File("$destination.part")
    try {
      targetFile.parentFile?.mkdirs()
      partialFile.delete()
      val installConnection = URL(url).openConnection() as HttpURLConnection
      installConnection.instanceFollowRedirects = true
      installConnection.connectTimeout = 30_000
      installConnection.readTimeout = 30_000
      installConnection.requestMethod = "GET"
      // Stored before responseCode connects, so a cancel during the connect can still disconnect
      // it.
      connection = installConnection
      val responseCode = installConnection.responseCode
      // Only 2xx codes are accepted; for example a 404 becomes a failure whose message carries the
      // code.
      if (responseCode !in 200..299) {
        throw IllegalStateException("下载地址响应异常：$responseCode")
      }
      // This is -1 when the server sends no length, and publishProgress then reports indeterminate
      // progress.
      val contentLength = installConnection.contentLengthLong
      var receivedBytes = 0L
      installConnection.inputStream.buffered().use { input ->
        FileOutputStream(partialFile).use { output ->
          val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
          var reachedEndOfStream = false
          // A cancel or an interrupt between reads leaves the loop with reachedEndOfStream still
          // false.
          while (!cancelled && !Thread.currentThread().isInterrupted) {
            val read = input.read(buffer)
            if (read < 0) {
              reachedEndOfStream = true
              break
            }
            output.write(buffer, 0, read)
            receivedBytes += read
            publishProgress(taskId, version, url, destination, receivedBytes, contentLength)
          }
          // Separates stopping early from reading to the end, so a cut-short download never
          // reaches the rename.
          if (!reachedEndOfStream) throw InterruptedIOException("下载已取消")
          // Flush the package to disk before the partial file is renamed.
          output.fd.sync()
        }
      }
      // A cancel that arrives after the stream has closed still stops before the rename.
      if (cancelled) throw InterruptedIOException("下载已取消")
      if (targetFile.exists()) targetFile.delete()
      if (!partialFile.renameTo(targetFile)) {
        throw IllegalStateException("保存安装包失败")
      }
      writeState(
        phase = "complete",
        taskId = taskId,
        version = version,
        url = url,
        destination = destination,
        receivedBytes = receivedBytes,
        totalBytes = contentLength,
        message = null,
      )
      showCompletionNotification()
    } catch (error: Exception) {
      // Disconnecting on cancel makes the read throw; returning here keeps that from being shown
      // as a failure.
      if (cancelled) return
      // A null or blank exception message falls back to a fixed text.
      val message = error.message?.takeIf { it.isNotBlank() } ?: "下载失败，请重试"
      writeState(
        phase = "failed",
        taskId = taskId,
        version = version,
        url = url,
        destination = destination,
        receivedBytes = 0,
        totalBytes = -1,
        message = message,
      )
      showFailureNotification(message)
    } finally {
      // Runs on success, failure and cancel alike, so stopSelf is called whenever the thread ends.
      connection?.disconnect()
      connection = null
      stopSelf()
    }
  }

  /**
   * Called once per buffer read, so it saves state on every chunk but notifies only on percent
   * changes.
   */
  private fun publishProgress(
    taskId: String,
    version: String,
    url: String,
    destination: String,
    receivedBytes: Long,
    totalBytes: Long,
  ) {
    writeState(
      phase = "downloading",
      taskId = taskId,
      version = version,
      url = url,
      destination = destination,
      receivedBytes = receivedBytes,
      totalBytes = totalBytes,
      message = null,
    )
    // Example: 4_500_000 of 9_000_000 bytes gives 50; the clamp holds the value at 100 if the
    // server sends more than its stated length.
    val percent = if (totalBytes > 0) {
      ((receivedBytes * 100) / totalBytes).toInt().coerceIn(0, 100)
    } else {
      -1
    }
    if (percent != lastNotificationProgress) {
      lastNotificationProgress = percent
      notificationManager().notify(NOTIFICATION_ID, createNotification(percent, totalBytes))
    }
  }

  private fun writeState(
    phase: String,
    taskId: String,
    version: String,
    url: String,
    destination: String,
    receivedBytes: Long,
    totalBytes: Long,
    message: String?,
  ) = synchronized(Companion) {
    // clear cancels under the same lock, so a cancelled download writes no state after it.
    if (cancelled) return@synchronized
    // Stored as a fraction, for example 4_500_000 of 9_000_000 gives 0.5; an unknown length stores
    // 0.
    val progress = if (totalBytes > 0) {
      (receivedBytes.toDouble() / totalBytes).coerceIn(0.0, 1.0).toFloat()
    } else {
      0f
    }
    // apply updates the in-memory preferences at once and writes them to disk in the background.
    getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE).edit()
      .putString("phase", phase)
      .putFloat("progress", progress)
      .putLong("receivedBytes", receivedBytes)
      .putLong("totalBytes", totalBytes)
      .putString("message", message)
      .putString("taskId", taskId)
      .putString("version", version)
      .putString("url", url)
      .putString("destination", destination)
      .apply()
  }

  /**
   * progress is a percent or -1; a total that is not positive shows the indeterminate bar and the
   * preparing text.
   */
  private fun createNotification(progress: Int, totalBytes: Long): Notification {
    ensureNotificationChannel()
    return notificationBuilder()
      .setContentTitle("起源免费小说正在更新")
      .setContentText(if (totalBytes > 0) "已下载 $progress%" else "正在准备下载")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setProgress(100, progress.coerceAtLeast(0), totalBytes <= 0)
      .build()
  }

  /**
   * The foreground notification is removed first, then a dismissible one is posted under the same
   * id.
   */
  private fun showCompletionNotification() {
    stopForegroundCompat(removeNotification = true)
    val notification = notificationBuilder()
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setContentTitle("新版本下载完成")
      .setContentText("点击安装新版本")
      .setContentIntent(installPendingIntent() ?: launchPendingIntent())
      .setAutoCancel(true)
      .build()
    notificationManager().notify(NOTIFICATION_ID, notification)
  }

  private fun showFailureNotification(message: String) {
    stopForegroundCompat(removeNotification = true)
    val notification = notificationBuilder()
      .setSmallIcon(android.R.drawable.stat_notify_error)
      .setContentTitle("新版本下载失败")
      .setContentText(message)
      .setAutoCancel(true)
      .build()
    notificationManager().notify(NOTIFICATION_ID, notification)
  }

  private fun notificationBuilder(): Notification.Builder {
    ensureNotificationChannel()
    // The channel-based constructor exists only from API 26.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    // From API 31 this asks the system to show the foreground notification at once instead of
    // deferring it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
    }
    return builder
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setCategory(Notification.CATEGORY_PROGRESS)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setContentIntent(launchPendingIntent())
  }

  /**
   * Called before each notification; creating a channel whose id already exists does not recreate
   * it.
   */
  private fun ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val channel = NotificationChannel(
      NOTIFICATION_CHANNEL_ID,
      "版本更新",
      NotificationManager.IMPORTANCE_DEFAULT,
    ).apply {
      description = "起源免费小说版本更新下载进度"
      setShowBadge(false)
    }
    notificationManager().createNotificationChannel(channel)
  }

  private fun launchPendingIntent(): PendingIntent? {
    val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return null
    return PendingIntent.getActivity(this, 0, intent, pendingIntentFlags())
  }

  /**
   * Reads the destination back from preferences; a missing, absent or empty file gives null.
   */
  private fun installPendingIntent(): PendingIntent? {
    val destination = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE)
      .getString("destination", null) ?: return null
    val file = File(destination)
    if (!file.exists() || file.length() <= 0) return null
    // getUriForFile throws if no provider with this authority covers the file's directory, and
    // that exception reaches download's catch block.
    val contentUri = FileProvider.getUriForFile(
      this,
      "$packageName.com.bbflight.background_downloader.fileprovider",
      file,
    )
    val intent = Intent(Intent.ACTION_VIEW)
      .setDataAndType(contentUri, "application/vnd.android.package-archive")
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Uses a different request code from the launch PendingIntent, which uses 0.
    return PendingIntent.getActivity(this, 1, intent, pendingIntentFlags())
  }

  private fun notificationManager(): NotificationManager =
    getSystemService(NotificationManager::class.java)

  private fun stopForegroundCompat(removeNotification: Boolean) {
    stopForeground(if (removeNotification) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Marks the download cancelled so the thread stops at its next check or at the failed read.
   */
  override fun onDestroy() {
    cancelled = true
    running = null
    connection?.disconnect()
    super.onDestroy()
  }

  /**
   * From API 31 a PendingIntent must declare its mutability, and this one is immutable.
   */
  private fun pendingIntentFlags(): Int =
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

  companion object {
    private const val NOTIFICATION_ID = 8_301
    private const val NOTIFICATION_CHANNEL_ID = "talderex_update_download_v2"
    private const val PREFERENCE_NAME = "talderex_update_download"
    private const val actionStart = "com.talderex.novel.update.START"
    private const val actionClear = "com.talderex.novel.update.CLEAR"
    private const val extraTaskId = "taskId"
    private const val extraVersion = "version"
    private const val extraUrl = "url"
    private const val extraDestination = "destination"

    // The service whose download is running, so that clear can cancel it at once.
    private var running: UpdateDownloadService? = null

    /**
     * On API 26 and later this uses startForegroundService, which requires onStartCommand to call
     * startForeground promptly.
     */
    fun start(
      context: Context,
      taskId: String,
      version: String,
      url: String,
      destination: String,
    ) {
      val intent = Intent(context, UpdateDownloadService::class.java)
        .setAction(actionStart)
        .putExtra(extraTaskId, taskId)
        .putExtra(extraVersion, version)
        .putExtra(extraUrl, url)
        .putExtra(extraDestination, destination)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    /**
     * Returns null until a phase has been written; the defaults match the initial values from
     * writeState.
     */
    fun state(context: Context): Map<String, Any?>? {
      val preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
      val phase = preferences.getString("phase", null) ?: return null
      return mapOf(
        "phase" to phase,
        "progress" to preferences.getFloat("progress", 0f).toDouble(),
        "receivedBytes" to preferences.getLong("receivedBytes", 0),
        "totalBytes" to preferences.getLong("totalBytes", -1),
        "message" to preferences.getString("message", null),
        "taskId" to preferences.getString("taskId", null),
        "version" to preferences.getString("version", null),
        "url" to preferences.getString("url", null),
        "destination" to preferences.getString("destination", null),
      )
    }

    fun clear(context: Context) {
      // Set under the lock so no writeState from the running download can land after the
      // preferences are cleared below.
      synchronized(Companion) { running?.cancelled = true }
      context.stopService(Intent(context, UpdateDownloadService::class.java))
      val preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
      // Deletes both the finished package and any partial file for the stored destination.
      preferences.getString("destination", null)?.let { destination ->
        File(destination).delete()
        File("$destination.part").delete()
      }
      preferences.edit().clear().apply()
    }
  }
}
