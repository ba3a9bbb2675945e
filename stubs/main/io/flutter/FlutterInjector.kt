/* Stand-in for Flutter's FlutterInjector (see plugin/common/BinaryMessenger.kt). */
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

/**
 * Flutter's injector can be replaced through setInstance; this one is fixed.
 */
class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val INSTANCE = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = INSTANCE
    }
}
