package helpers

import android.graphics.Color

object ColorMath {
    /**
     * Dark grey (0xFF333333) for light colours, white for dark ones.
     */
    fun getContrastColor(color: Int): Int {
        val luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return if (luminance > 0.5) 0xFF333333.toInt() else Color.WHITE
    }
}
