/*
 * Drives the media permission channel through AndroidHost. A request stays open until the
 * permission dialog's answer comes back to the activity, and its reply follows the grants and
 * rationale set beforehand.
 */
package com.talderex.novel

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaReadPermissionTest {
  private val host = AndroidHost()
  private val images = mapOf("video" to false)
  private val videos = mapOf("video" to true)

  /**
   * Checks that the reply is still open while the dialog shows, then closes the dialog with the
   * current grants and waits.
   */
  private fun request(arguments: Map<String, Any?>): String {
    val reply = host.send("media_permission", "request", arguments)
    assertNull(reply.line)
    host.answer()
    return reply.await()
  }

  @Test
  fun requestIsGrantedOnceTheDialogAnswers() {
    host.grant(Manifest.permission.READ_MEDIA_IMAGES)
    assertEquals("success granted", request(images))
  }

  @Test
  fun requestAnswersFollowTheGrantsAndRationale() {
    // Nothing granted and no rationale gives permanentlyDenied. A rationale makes it a plain
    // denial, and the partial-selection grant alone gives limited.
    assertEquals("success permanentlyDenied", request(videos))
    host.rationale(Manifest.permission.READ_MEDIA_VIDEO)
    assertEquals("success denied", request(videos))
    host.grant(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
    assertEquals("success limited", request(videos))
  }

  @Test
  fun onlyTheMediaRequestCodeIsTakenAndNoResultsIsADenial() {
    val reply = host.send("media_permission", "request", videos)
    // Request code 1 is not the media request code, so the reply stays open; 7401 with empty
    // results ends it as a denial.
    host.activity.onRequestPermissionsResult(1, arrayOf(), IntArray(0))
    assertNull(reply.line)
    host.activity.onRequestPermissionsResult(7401, arrayOf(), IntArray(0))
    assertEquals("success denied", reply.await())
  }

  @Test
  fun waitingRequestFailsWhenTheActivityIsDestroyed() {
    val first = host.send("media_permission", "request", images)
    assertEquals("error request_in_progress A media permission request is pending",
      host.call("media_permission", "request", videos))
    host.destroy()
    assertEquals("error activity_unavailable Activity was destroyed", first.await())
    assertEquals("error activity_unavailable Activity is unavailable", host.call("media_permission", "request", images))
  }

  @Test
  fun hasSelectedMediaNeedsThePartialGrantAndAnItem() {
    host.addMedia(video = false)
    assertEquals("success false", host.call("media_permission", "hasSelectedMedia", images))
    host.grant(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
    assertEquals("success true", host.call("media_permission", "hasSelectedMedia", images))
  }
}
