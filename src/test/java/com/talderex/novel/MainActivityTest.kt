/*
 * Launches the activity and checks both method channels: each channel's own error or result shows
 * a handler is registered, since a channel without one would answer notImplemented to every call.
 */
package com.talderex.novel

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startRegistersBothChannels() {
    val host = AndroidHost()
    assertEquals("error invalid_arguments Missing media type", host.call("media_permission", "request"))
    assertEquals("notImplemented", host.call("media_permission", "unknown"))
    // Nothing was started yet, so there is no saved state.
    assertEquals("success null", host.call("update_download", "state"))
    assertEquals("notImplemented", host.call("update_download", "unknown"))
  }
}
