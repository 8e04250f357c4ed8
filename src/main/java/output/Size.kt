/*
 * Holds a width and height and derives the aspect ratio, pixel count and a one-decimal megapixel
 * string from them once, at construction. The ratio checks compare floats exactly and feed both
 * the usability filter and the label lookup. So a size counts as 4:3 only when width divided by
 * height rounds to the same float as 4F/3F, which holds for 4000x3000.
 */
package output

import com.example.im_camera.camera.activities.CameraActivity

class Size(
    val width: Int,
    val height: Int
) {
    /**
     * Float division, so a zero height yields Infinity, or NaN for 0x0, and neither matches any
     * ratio check.
     */
    val aspectRatio = width / height.toFloat()
    val pixelCount = width * height
    /**
     * Uses the default locale, so 4000x3000 gives "12.0", and sizes under 50,000 pixels round to
     * zero.
     */
    val megapixels = String.format("%.1f", width.toFloat() * height.toFloat() / 1000000f)

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other is Size) {
            if (width == other.width && height == other.height) return true
        }
        return false
    }

    fun isFourByThree(): Boolean { return aspectRatio == 4F / 3F }
    fun isSixteenByNine(): Boolean { return aspectRatio == 16F / 9F }

    override fun hashCode(): Int {
        // Depends only on width and height, like equals, plus a constant term.
        return (width.hashCode() * 31 + height) * 31 + false.hashCode()
    }

    /**
     * Full screen accepts only 4:3 and square sizes, not 16:9; sizes that show as zero megapixels
     * ("0.0", or "0,0" where a comma separates decimals) are always rejected.
     */
    fun isUsable(isFullScreen: Boolean): Boolean {
        return ((if (isFullScreen) {
            isFourByThree() || width == height
        } else {
            isFourByThree() || isSixteenByNine() || width == height
        }) && megapixels != String.format("%.1f", 0f))
    }

    fun getRatioLabel(activity: CameraActivity): String {
        val SIXTEEN_NINE = "16:9"
        val FIVE_THREE = "5:3"
        val FOUR_THREE = "4:3"
        val THREE_FOUR = "3:4"
        val THREE_TWO = "3:2"
        val SIX_FIVE = "6:5"
        val ONE_ONE = "1:1"
        val TWO_ONE = "2:1"
        val NINETEEN_NINE = "19:9"
        val ONE_POINT_NINE = "1.9:1"
        val NINETEEN_EIGHT = "19:8"
        val UNKNOWN = "..."

        // The first matching branch wins, so a square reaches 1:1 only after every ratio case
        // fails. For example, 1920x1080 gives 16:9, 1000x1000 gives 1:1, and 1000x700 gives "...".
        return when {
            isSixteenByNine() -> SIXTEEN_NINE
            aspectRatio == (5F / 3F) -> FIVE_THREE
            this.isFourByThree() -> FOUR_THREE
            aspectRatio == (3F / 4F) -> THREE_FOUR
            aspectRatio == (3F/2F) -> THREE_TWO
            aspectRatio == (6F/5F) -> SIX_FIVE
            aspectRatio == (1.9F) -> ONE_POINT_NINE
            aspectRatio == (19F/9F) -> NINETEEN_NINE
            aspectRatio == (19F/8F) -> NINETEEN_EIGHT
            width == height -> ONE_ONE
            aspectRatio == 2f -> TWO_ONE
            else -> UNKNOWN
        }
    }

    override fun toString(): String {
        return "MySize(width=$width, height=$height, isFullScreen=${false})"
    }
}
