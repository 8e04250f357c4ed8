package handlers

import android.view.View

/**
 * Swallows taps so they do not reach the views below.
 */
class NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
