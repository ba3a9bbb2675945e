/* Stand-in for Flutter's FlutterEngineCache (see plugin/common/BinaryMessenger.kt). */
package io.flutter.embedding.engine

class FlutterEngineCache private constructor() {
    private val engines = mutableMapOf<String, FlutterEngine>()

    fun put(engineId: String, engine: FlutterEngine?) {
        if (engine == null) engines.remove(engineId) else engines[engineId] = engine
    }

    fun get(engineId: String): FlutterEngine? = engines[engineId]

    fun clear() = engines.clear()

    companion object {
        private val INSTANCE = FlutterEngineCache()

        @JvmStatic
        fun getInstance(): FlutterEngineCache = INSTANCE
    }
}
