/* Stand-in for Flutter's FlutterApplication (see plugin/common/BinaryMessenger.kt). */
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
