package helpers

import android.view.Window
import androidx.core.view.ViewCompat

object WindowStyle {
    /**
     * Dark system-bar icons when [light] is true, light ones otherwise.
     */
    fun setLightSystemBars(window: Window, light: Boolean) {
        ViewCompat.getWindowInsetsController(window.decorView)?.let {
            it.isAppearanceLightStatusBars = light
            it.isAppearanceLightNavigationBars = light
        }
    }
}
