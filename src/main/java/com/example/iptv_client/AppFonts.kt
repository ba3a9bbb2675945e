/*
 * Loads bundled font files from the app's assets, caching each Typeface by file name in one shared
 * map under a lock. If createFromAsset throws a RuntimeException, a system typeface is built
 * instead and cached under that file name, so a failed asset is not retried.
 */
package com.example.iptv_client

import android.content.Context
import android.graphics.Typeface

/**
 * Fontes do app, carregadas dos assets com cache e uma fonte de reserva do sistema.
 */
object AppFonts {
    /**
     * A plain HashMap, touched only inside synchronized(cache).
     */
    private val cache = HashMap<String, Typeface>()

    /**
     * The lock covers the asset load, so concurrent first requests wait for each other, and later
     * calls reuse the cached face whatever Context they pass.
     */
    private fun load(context: Context, file: String, fallback: () -> Typeface): Typeface {
        synchronized(cache) {
            cache[file]?.let { return it }
            val face =
                try {
                    Typeface.createFromAsset(context.assets, "flutter_assets/assets/fonts/$file")
                } catch (_: RuntimeException) {
                    fallback()
                }
            cache[file] = face
            return face
        }
    }

    fun condensedBold(context: Context): Typeface =
        load(context, "RobotoCondensed-Bold.ttf") {
            Typeface.create("sans-serif-condensed", Typeface.BOLD)
        }

    fun interSemiBold(context: Context): Typeface =
        load(context, "Inter-SemiBold.ttf") {
            Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }

    fun interRegular(context: Context): Typeface =
        load(context, "Inter-Regular.ttf") { Typeface.DEFAULT }
}
