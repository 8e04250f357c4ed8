/*
 * An inclusive Char range whose equality and hash treat every empty range (first after last) as
 * one value.
 */
package app.chars

class CharRange(start: Char, endInclusive: Char) : CharProgression(start, endInclusive) {
    override fun equals(other: Any?): Boolean {
        // All empty ranges are equal to each other.
        return other is CharRange && (first > last && other.first > other.last ||
                first == other.first && last == other.last)
    }

    override fun hashCode(): Int {
        // Empty ranges share -1; 'a'..'c' gives 31*97+99 = 3106.
        return if (first > last) -1 else 31 * first.code + last.code
    }

    override fun toString(): String = "$first..$last"

    companion object {
        val EMPTY = CharRange('\u0001', '\u0000')
    }
}
