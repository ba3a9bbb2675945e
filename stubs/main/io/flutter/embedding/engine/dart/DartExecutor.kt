/* Stand-in for Flutter's DartExecutor (see plugin/common/BinaryMessenger.kt): the engine's
 * in-process messenger. An executed entrypoint is only reported to the Dart side; replies and events
 * off the main thread throw (see BinaryMessenger.kt). */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.ensureRunningOnMainThread

class DartExecutor : BinaryMessenger {
    private val methodHandlers = java.util.concurrent.ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = java.util.concurrent.ConcurrentHashMap<String, EventChannel.StreamHandler>()

    override var dart: BinaryMessenger.DartSide? = null

    val binaryMessenger: BinaryMessenger get() = this

    class DartEntrypoint(pathToBundle: String, val dartEntrypointLibrary: String?, val dartEntrypointFunctionName: String)

    /**
     * Each call is reported again, whereas Flutter's executor runs an entrypoint once and ignores
     * later calls with a warning.
     */
    fun executeDartEntrypoint(entrypoint: DartEntrypoint) {
        dart?.onEntrypoint(entrypoint.dartEntrypointLibrary ?: "main.dart", entrypoint.dartEntrypointFunctionName)
    }

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    override fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    override fun channels(): Set<String> = methodHandlers.keys.toSortedSet()

    override fun eventChannels(): Set<String> = streamHandlers.keys.toSortedSet()

    override fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        // A missing handler answers notImplemented without the main-thread check that the wrapped
        // replies below make.
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(value: Any?) { ensureRunningOnMainThread(); result.success(value) }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                ensureRunningOnMainThread()
                result.error(errorCode, errorMessage, errorDetails)
            }

            override fun notImplemented() { ensureRunningOnMainThread(); result.notImplemented() }
        })
    }

    /**
     * A second listen gives a new sink without first calling onCancel, which Flutter's event
     * channel does.
     */
    override fun listen(channel: String, arguments: Any?): Boolean {
        val handler = streamHandlers[channel] ?: return false
        handler.onListen(arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) { ensureRunningOnMainThread(); dart?.onEvent(channel, event) }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                ensureRunningOnMainThread()
                dart?.onEventError(channel, errorCode, errorMessage, errorDetails)
            }

            override fun endOfStream() { ensureRunningOnMainThread(); dart?.onEndOfStream(channel) }
        })
        return true
    }
}
