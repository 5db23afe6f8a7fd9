/*
 * Answers two Dart calls, and only on Android 14 or later. The "request" call asks for full image
 * or video read access together with user-selected access, and its reply is a status string. The
 * "hasSelectedMedia" call checks whether at least one matching media row can be read. A request
 * keeps its reply and permission in two fields until the activity passes the system result to
 * onRequestPermissionsResult, which clears both and replies once. Only one request can be pending
 * at a time, and dispose must run when the activity goes away.
 */
package com.talderex.novel

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.concurrent.thread

class MediaReadPermission(
    private val activity: Activity,
) : MethodChannel.MethodCallHandler {
    /**
     * These two fields are set together and cleared together. A non-null pendingResult is what
     * blocks a second request.
     */
    private var pendingResult: MethodChannel.Result? = null
    private var pendingPermission: String? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "request" && call.method != "hasSelectedMedia") {
            result.notImplemented()
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            result.error("unsupported_version", "Only used on Android 14 or later", null)
            return
        }
        // Both methods need the boolean "video" argument, where true means video and false means
        // images. A missing value ends the call with invalid_arguments.
        val video = call.argument<Boolean>("video") ?: run {
            result.error("invalid_arguments", "Missing media type", null)
            return
        }
        if (call.method == "hasSelectedMedia") {
            // Without user-selected access the answer is false, and no query is made.
            if (!isGranted(SELECTED_PERMISSION)) {
                result.success(false)
                return
            }
            val contentResolver = activity.contentResolver
            // The query runs off the calling thread; Flutter takes the reply only on the main thread.
            thread(name = "media-permission-query") {
                try {
                    val uri = if (video) {
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    } else {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    }
                    // QUERY_ARG_LIMIT of 1 asks for at most one row, because only existence
                    // matters. moveToFirst is true when a row came back, and a null cursor counts
                    // as false.
                    val args = Bundle().apply {
                        putInt(ContentResolver.QUERY_ARG_LIMIT, 1)
                    }
                    val hasMedia = contentResolver.query(
                        uri,
                        arrayOf(MediaStore.MediaColumns._ID),
                        args,
                        null,
                    )?.use { cursor -> cursor.moveToFirst() } ?: false
                    activity.runOnUiThread { result.success(hasMedia) }
                } catch (_: SecurityException) {
                    activity.runOnUiThread { result.success(false) }
                } catch (error: Exception) {
                    activity.runOnUiThread { result.error("media_query_failed", error.message, null) }
                }
            }
            return
        }
        if (pendingResult != null) {
            result.error("request_in_progress", "A media permission request is pending", null)
            return
        }
        if (activity.isFinishing || activity.isDestroyed) {
            result.error("activity_unavailable", "Activity is unavailable", null)
            return
        }
        val permission = if (video) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_MEDIA_IMAGES
        pendingPermission = permission
        pendingResult = result
        // One system request covers both the full and the selected permission. If the call throws,
        // the stored pair is cleared so that later requests are not blocked.
        try {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(permission, SELECTED_PERMISSION),
                REQUEST_CODE,
            )
        } catch (error: Exception) {
            pendingResult = null
            pendingPermission = null
            result.error("request_failed", error.message, null)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode != REQUEST_CODE) return false
        // Returns true even when nothing is pending, so a result with this code is still treated
        // as handled and never reaches the superclass.
        val result = pendingResult ?: return true
        val permission = pendingPermission ?: return true
        pendingResult = null
        pendingPermission = null
        // Status comes from the current grants, not from grantResults. Full access gives
        // "granted", and selected-only access gives "limited". Failing both, an empty grantResults
        // or a rationale flag on either permission gives "denied"; otherwise the result is
        // "permanentlyDenied". For example, a user who picks only some photos has
        // READ_MEDIA_IMAGES refused but the selected permission granted, which gives "limited".
        val status = when {
            isGranted(permission) -> "granted"
            isGranted(SELECTED_PERMISSION) -> "limited"
            grantResults.isEmpty() ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, SELECTED_PERMISSION) -> "denied"
            else -> "permanentlyDenied"
        }
        result.success(status)
        return true
    }

    private fun isGranted(permission: String): Boolean = ContextCompat.checkSelfPermission(
        activity,
        permission,
    ) == PackageManager.PERMISSION_GRANTED

    fun dispose() {
        // A pending reply is finished with an error so Dart is not left waiting. The fields are
        // then cleared so the handler holds no stale state.
        pendingResult?.error("activity_unavailable", "Activity was destroyed", null)
        pendingResult = null
        pendingPermission = null
    }

    companion object {
        const val CHANNEL = "com.talderex.novel/media_permission"
        private const val REQUEST_CODE = 7401
        private const val SELECTED_PERMISSION = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
    }
}
