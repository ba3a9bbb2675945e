/* Stand-in for Flutter's EventChannel (see BinaryMessenger.kt): dispatches in-process. */
package io.flutter.plugin.common

/**
 * Takes no codec, unlike Flutter's, so events pass unencoded.
 */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun endOfStream()
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setStreamHandler(name, handler)
}
