/*
 * Stand-in for Flutter's embedding (io.flutter.*), which no registry serves: no Dart runs here.
 * Channels register their handlers on the messenger and calls are dispatched in-process; what the
 * app sends to Dart goes to the [BinaryMessenger.dart] listener (the Dart-side console or a test).
 * As in Flutter, a reply, a call to Dart or an event sent off the main thread throws.
 */
package io.flutter.plugin.common

/** The in-process message hub of one engine. */
interface BinaryMessenger {
    /** Plays the Dart side: receives the app's calls and events. Null drops them. */
    var dart: DartSide?

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?)

    /** The channels that have a method handler now. */
    fun channels(): Set<String>

    /** The event channels that have a stream handler now. */
    fun eventChannels(): Set<String>

    /** A Dart-side call into the app; with no handler for [channel] the reply is notImplemented. */
    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result)

    /** Dart starts listening on an event channel; false when the channel has no handler. */
    fun listen(channel: String, arguments: Any?): Boolean

    /** The Dart side of the channels: what the app sends to it. */
    interface DartSide {
        fun onInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result?)

        fun onEvent(channel: String, event: Any?)

        fun onEventError(channel: String, code: String, message: String?, details: Any?)

        fun onEndOfStream(channel: String)

        fun onEntrypoint(library: String, function: String) {}
    }
}

/** Flutter's engine check (FlutterJNI's @UiThread methods): only the main thread talks to Dart. */
internal fun ensureRunningOnMainThread() {
    if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
        throw RuntimeException(
            "Methods marked with @UiThread must be executed on the main thread. Current thread: " +
                Thread.currentThread().name,
        )
    }
}
