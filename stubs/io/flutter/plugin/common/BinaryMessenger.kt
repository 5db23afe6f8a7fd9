// Stand-in for the Flutter engine, which no registry here serves: it keeps each channel's handler by name and
// dispatches a call that the Dart side sends on a channel to that handler, whose reply goes back through the
// given Result. A channel without a handler answers notImplemented. As in the engine, a reply is taken only on the
// main thread.
package io.flutter.plugin.common

import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
  private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

  fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
    handlers[channel] = handler
  }

  /** The Dart side's way in: sends [call] on [channel]; the reply arrives through [result]. */
  fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
    val handler = handlers[channel] ?: return result.notImplemented()
    handler.onMethodCall(call, MainThreadResult(result))
  }

  private class MainThreadResult(private val reply: MethodChannel.Result) : MethodChannel.Result {
    override fun success(result: Any?) = onMainThread { reply.success(result) }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
      onMainThread { reply.error(errorCode, errorMessage, errorDetails) }

    override fun notImplemented() = onMainThread { reply.notImplemented() }

    private fun onMainThread(send: () -> Unit) {
      check(Looper.myLooper() == Looper.getMainLooper()) { "Replies must be sent on the main thread" }
      send()
    }
  }
}
