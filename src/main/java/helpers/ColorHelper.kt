package helpers

import android.content.Context
import com.example.im_camera.R

object ColorHelper {
    /**
     * The colour of the status and navigation bars.
     */
    fun getBarColor(context: Context): Int = context.getColor(R.color.default_statusbar_color_dark)
}
