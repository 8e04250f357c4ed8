package helpers

import android.view.View

object ViewStateHelper {
    fun enable(view: View) {
        view.isEnabled = true
        view.isClickable = true
    }

    fun disable(view: View) {
        view.isEnabled = false
        view.isClickable = false
    }
}
