/*
 * Connects two Flutter method channels when the engine is configured. Calls on the media
 * permission channel are served by a MediaReadPermission instance that the activity keeps in a
 * field. Calls on the update download channel are handled inline and forwarded to
 * UpdateDownloadService as start, state and clear. The activity first offers system permission
 * results to the kept handler, and it disposes that handler before it is destroyed.
 */
package com.talderex.novel

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * This is null until configureFlutterEngine runs and null again after onDestroy. Permission
     * results that arrive outside that window go straight to the superclass.
     */
    private var mediaReadPermission: MediaReadPermission? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val permission = MediaReadPermission(this)
        mediaReadPermission = permission
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            MediaReadPermission.CHANNEL,
        ).setMethodCallHandler(permission)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            UPDATE_DOWNLOAD_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    val taskId = call.argument<String>("taskId")
                    val version = call.argument<String>("version")
                    val url = call.argument<String>("url")
                    val destination = call.argument<String>("destination")
                    // Any missing or blank argument rejects the call before the service is
                    // touched. The isNullOrBlank checks also let Kotlin treat the four values as
                    // non-null String below.
                    if (
                        taskId.isNullOrBlank() ||
                        version.isNullOrBlank() ||
                        url.isNullOrBlank() ||
                        destination.isNullOrBlank()
                    ) {
                        result.error("invalid_arguments", "下载参数不完整", null)
                        return@setMethodCallHandler
                    }
                    // A throw from start is sent back to Dart as start_failed with its message.
                    // The success reply is sent only once start has returned.
                    try {
                        UpdateDownloadService.start(
                            this,
                            taskId,
                            version,
                            url,
                            destination,
                        )
                        result.success(true)
                    } catch (error: Exception) {
                        result.error("start_failed", error.message, null)
                    }
                }
                "state" -> result.success(UpdateDownloadService.state(this))
                "clear" -> {
                    UpdateDownloadService.clear(this)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // The handler returns true for its own request code, so those results stop here. Any other
        // code, or a null handler, goes on to the superclass.
        if (mediaReadPermission?.onRequestPermissionsResult(requestCode, grantResults) == true) {
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        // Disposing before super.onDestroy ends any pending Dart permission request with an error,
        // so Dart is not left waiting for a reply.
        mediaReadPermission?.dispose()
        mediaReadPermission = null
        super.onDestroy()
    }

    companion object {
        private const val UPDATE_DOWNLOAD_CHANNEL = "com.talderex.novel/update_download"
    }
}
