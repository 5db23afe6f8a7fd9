// Stand-in for the Flutter engine, which no registry here serves: a method name with its arguments, a map
// of named values as the Dart side sends them.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
