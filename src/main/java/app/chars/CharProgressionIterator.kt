/*
 * Walks character codes from first toward last by step; hasNext is set up front and cleared once
 * the code equal to last is returned.
 */
package app.chars

class CharProgressionIterator(first: Char, last: Char, step: Int) : Iterator<Char> {
    private val end: Char
    private val step: Int
    private var hasNext: Boolean
    private var next: Int

    init {
        this.step = step
        end = last
        hasNext = if (step > 0) first.code <= last.code else first.code >= last.code

        next = if (hasNext) {
            first.code
        } else {
            // An empty progression parks at last, so the first next() call hits the end check and
            // throws.
            last.code
        }
    }

    override fun next(): Char {
        val value = next
        if (value == end.code) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            next += step
        }
        return value.toChar()
    }

    override fun hasNext(): Boolean {
        return hasNext
    }
}
