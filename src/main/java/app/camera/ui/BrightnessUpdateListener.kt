/*
 * Animates window screen brightness: each frame's Float goes into the shared layout params, which
 * are then reassigned to the window so the change takes effect.
 */
package app.camera.ui

import android.animation.ValueAnimator
import android.view.Window
import android.view.WindowManager

class BrightnessUpdateListener(
    val params: WindowManager.LayoutParams,
    val window: Window
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        params.screenBrightness = value
        window.attributes = params
    }
}
