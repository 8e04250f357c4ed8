/*
 * Gives one iterator type over four sources: an AbstractList, a ViewGroup's children, an iterator
 * with a leading count of elements to skip, and an array. All of them share index, which is the
 * next position for the list, view and array kinds and the count still to skip for the skipping
 * kind. Only the ViewGroup kind supports remove.
 */
package app.dispatch4

import android.view.ViewGroup
import hc.b_2

// Iterator over one of several kinds of source; [kind] selects which.
internal open class MultiIterator : MutableIterator<Any?> {

    private val kind: Int
    private val source: Any?
    private var index = 0

    constructor(source: Any?, kind: Int) {
        this.kind = kind
        this.source = source
    }

    constructor(wrapper: b_2) {
        kind = 2
        source = wrapper.a.iterator()
        // index starts as the number of leading elements of wrapper.a to drop; they are skipped
        // lazily on the first hasNext or next.
        index = wrapper.b
    }

    constructor(array: Array<*>) {
        kind = 3
        source = array
    }

    final override fun hasNext(): Boolean = when (kind) {
        0 -> index < (source as AbstractList<*>).size
        1 -> index < (source as ViewGroup).childCount
        2 -> {
            // Skip the elements that are still to be dropped.
            val iterator = source as Iterator<*>
            // Skipping consumes the underlying iterator, so index reaches 0 once; with 2 to skip
            // over [x, y, z], hasNext drops x and y and then reports z.
            while (index > 0 && iterator.hasNext()) {
                iterator.next()
                index--
            }
            iterator.hasNext()
        }
        else -> index < (source as Array<*>).size
    }

    final override fun next(): Any? = when (kind) {
        0 -> {
            if (!hasNext()) {
                throw NoSuchElementException()
            }
            (source as AbstractList<*>)[index++]
        }
        1 -> {
            // Past the last child getChildAt returns null, and this throws
            // IndexOutOfBoundsException instead of NoSuchElementException.
            val view = (source as ViewGroup).getChildAt(index++)
            if (view == null) {
                throw IndexOutOfBoundsException()
            }
            view
        }
        2 -> {
            val iterator = source as Iterator<*>
            // Repeats the skip so next is correct even when hasNext was not called first.
            while (index > 0 && iterator.hasNext()) {
                iterator.next()
                index--
            }
            iterator.next()
        }
        else -> {
            try {
                (source as Array<*>)[index++]
            } catch (e: ArrayIndexOutOfBoundsException) {
                // The failed increment is undone, so index stays at the array size and further
                // calls keep throwing.
                index--
                throw NoSuchElementException(e.message)
            }
        }
    }

    final override fun remove() = when (kind) {
        0 -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
        // Removes the child that next last returned and steps index back, so the following child,
        // which has shifted down, is not skipped.
        1 -> (source as ViewGroup).removeViewAt(--index)
        2 -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
        else -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }
}
