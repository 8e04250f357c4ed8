/*
 * Holds the bounds, type and state of a folding feature. The constructor validates the bounds, and
 * equality and hashing compare all three fields.
 */
package app.window

import app.window.core.Bounds

internal class FoldingFeatureInfo(
    val bounds: Bounds,
    val type: FoldingValue,
    val state: FoldingValue,
) {
    init {
        with (bounds) {
            // A zero width with a nonzero height passes, as in a vertical hinge line, but bounds
            // that are zero in both directions throw IllegalArgumentException.
            require(right - left != 0 || bottom - top != 0) { "Bounds must be non zero" }
            // Bounds starting at left 0 or top 0 pass, while bounds at left 10 and top 10 fail.
            require(left == 0 || top == 0) { "Bounding rectangle must start at the top or left window edge for folding features" }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes keeps subclasses from ever equalling this class.
        if (javaClass != other?.javaClass) return false
        other as FoldingFeatureInfo
        if (bounds != other.bounds) return false
        if (type != other.type) return false
        if (state != other.state) return false
        return true
    }

    override fun hashCode(): Int {
        var result = bounds.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + state.hashCode()
        return result
    }

    override fun toString(): String =
        "${FoldingFeatureInfo::class.java.simpleName} { $bounds, type=$type, state=$state }"
}
