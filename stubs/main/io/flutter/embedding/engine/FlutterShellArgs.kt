/* Stand-in for Flutter's FlutterShellArgs (see plugin/common/BinaryMessenger.kt). */
package io.flutter.embedding.engine

class FlutterShellArgs(args: List<String> = emptyList()) {
    private val args = args.toMutableList()

    fun add(arg: String) {
        args.add(arg)
    }

    fun toArray(): Array<String> = args.toTypedArray()
}
