/* Stand-in for Flutter's StandardMessageCodec (see BinaryMessenger.kt): values pass in-process. */
package io.flutter.plugin.common

interface MessageCodec<T>

open class StandardMessageCodec : MessageCodec<Any?> {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
