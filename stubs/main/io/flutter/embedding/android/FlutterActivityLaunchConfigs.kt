/* Stand-in for Flutter's FlutterActivityLaunchConfigs (see plugin/common/BinaryMessenger.kt). */
package io.flutter.embedding.android

class FlutterActivityLaunchConfigs {
    enum class BackgroundMode { opaque, transparent }
}
