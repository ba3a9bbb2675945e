/* Stand-in for Flutter's engine PluginRegistry (see plugin/common/BinaryMessenger.kt). */
package io.flutter.embedding.engine.plugins

interface PluginRegistry {
    fun add(plugin: FlutterPlugin)

    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin?
}
