/*
 * Acts only when the animation ends; the start and repeat callbacks do nothing.
 */
package com.example.iptv_client

import android.view.View
import android.view.animation.Animation

// Hides the view once its fade-out animation ends.
internal class FadeOutAnimationListener(private val view: View) :
    Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {
        // GONE, unlike INVISIBLE, also frees the view's layout space.
        view.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}
