/* Stand-in for Flutter's FlutterEngineCache (see plugin/common/BinaryMessenger.kt). */
package io.flutter.embedding.engine

/**
 * Holds nothing, whereas Flutter's cache also offers put and get.
 */
class FlutterEngineCache private constructor() {
    private val engines = mutableMapOf<String, FlutterEngine>()

    fun clear() = engines.clear()

    companion object {
        private val INSTANCE = FlutterEngineCache()

        @JvmStatic
        fun getInstance(): FlutterEngineCache = INSTANCE
    }
}
