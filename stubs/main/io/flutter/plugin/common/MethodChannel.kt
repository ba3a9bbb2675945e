/* Stand-in for Flutter's MethodChannel (see BinaryMessenger.kt): dispatches in-process. */
package io.flutter.plugin.common

/**
 * Takes no codec, unlike Flutter's, so arguments reach the Dart side unencoded.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        ensureRunningOnMainThread()
        messenger.dart?.onInvoke(name, method, arguments, callback)
    }
}
