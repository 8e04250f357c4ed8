package app.config

import app.dispatch4.CollectionBase

/**
 * Formats `length` elements of the array starting at `offset` like a collection's toString,
 * printing `(this Collection)` for elements that are the collection itself.
 */
internal fun arrayToString(
    array: Array<Any>,
    offset: Int,
    length: Int,
    self: CollectionBase
): String {
    // The capacity is a guess of about three characters per element plus the brackets; a length of
    // 4 gives 14. The builder grows if needed.
    val sb = StringBuilder(length * 3 + 2)
    sb.append("[")
    var i = 0
    while (true) {
        if (i < length) {
            if (i > 0) {
                sb.append(", ")
            }
            val obj = array[offset + i]
            // The identity check keeps a collection that holds itself from recursing forever.
            if (obj === self) {
                sb.append("(this Collection)")
            } else {
                sb.append(obj)
            }
            i++
        } else {
            sb.append("]")
            return sb.toString()
        }
    }
}

/**
 * Utility to clear a range of an Object array by setting all values to `null`.
 */
internal fun Array<Any?>.clearRange(from: Int, to: Int) {
    // from is inclusive and to is exclusive, so from >= to clears nothing.
    var i = from
    while (i < to) {
        this[i] = null
        i++
    }
}
