/*
 * Represents one byte string spread over several byte arrays without joining them. directory[i]
 * holds the cumulative end offset of segment i, and directory[segments.size + i] holds where its
 * bytes start inside segments[i]. Comparison, byte lookup, hashing, digest and writing to a Buffer
 * walk the segments using these two halves. hex, transform and toString first flatten the bytes
 * through copyBytes.
 */
package app.bytes

import app.bytes.internal.segment
import java.security.MessageDigest

internal class SegmentedByteString(
    @Transient @JvmField val segments: Array<ByteArray>,
    @Transient @JvmField val directory: IntArray
) : CallSession(CallSession.EMPTY.data) {

    override fun digest(algorithm: String): CallSession {
        val digestInstance = MessageDigest.getInstance(algorithm)
        var pos = 0
        for (i in segments.indices) {
            // end - pos is this segment's length. For example, directory [3, 7, 0, 2] feeds 3
            // bytes from index 0 of the first array, then 4 bytes from index 2 of the second.
            val start = directory[segments.size + i]
            val end = directory[i]
            digestInstance.update(segments[i], start, end - pos)
            pos = end
        }
        return CallSession(digestInstance.digest())
    }

    override fun size(): Int {
        // The last cumulative end is the total length, 7 for [3, 7, 0, 2]. With no segments this
        // indexes -1 and throws.
        return directory[segments.size - 1]
    }

    override fun hex(): String {
        return CallSession(copyBytes()).hex()
    }

    override fun toByteArray() = copyBytes()

    override fun equals(other: Any?): Boolean {
        return when {
            other === this ->true
            // Equality is by content: it holds for any CallSession of the same size whose bytes
            // all match, segmented or not.
            other is CallSession && other.size() == size() && prefixEquals(
                other,
                size()
            ) ->  true
            else ->
                false
        }
    }

    override fun getByte(pos: Int): Byte {
        checkOffsetAndCount(directory[segments.size - 1].toLong(), pos.toLong(), 1L)
        val segment = this.segment(pos)
        // For pos 5 with [3, 7, 0, 2], segment is 1, segmentOffset is 3 and segmentPos is 2, so
        // the byte read is segments[1][4].
        val segmentOffset = if (segment == 0) 0 else directory[segment - 1]
        val segmentPos = directory[segments.size + segment]
        return segments[segment][pos - segmentOffset + segmentPos]
    }

    override fun rangeEquals(offset: Int, other: ByteArray, otherOffset: Int, byteCount: Int) = run {
        when {
            // A range that starts before zero or runs past the end of either side answers false
            // instead of throwing.
            offset < 0 -> false
            offset > size() - byteCount -> false
            otherOffset < 0 -> false
            otherOffset > other.size - byteCount -> false
            else -> {
                var pos = offset  // Current absolute pos within this ByteString.
                var posInOther = otherOffset // Current pos within other.
                val limit = pos +byteCount
                var segment = this@SegmentedByteString.segment(offset) // First segment index to search.

                while (pos < limit) {

                    val segmentOffset = if (segment == 0) 0 else directory[segment - 1]
                    val segmentSize = directory[segment] - segmentOffset
                    val segmentPos = directory[segments.size + segment]

                    // Now we need to compare this segment with the argument.
                    val bytesToCompare = Math.min(limit, segmentOffset + segmentSize) - pos
                    val offsetInSegment = pos - segmentOffset + segmentPos

                    val segmentData = segments[segment]
                    if (!arrayRangeEquals(
                            segmentData,
                            offsetInSegment,
                            other,
                            posInOther,
                            bytesToCompare
                        )
                    ) {
                        return@run false
                    }

                    posInOther += bytesToCompare
                    pos += bytesToCompare
                    segment++
                }
                true
            }
        }
    }

    override fun hashCode(): Int {
        // A cached value of 0 counts as not yet computed, so a string whose hash really is 0 is
        // rehashed on every call.
        if (hash != 0) return hash// Value is already cached.
        var result = 1
        directory.run {
            var pos = 0
            for (s in segments.indices) {
                segments[s].run {
                    val segmentPos = directory[segments.size + s]
                    val segmentOffset = directory[s]
                    val segmentSize = segmentOffset - pos
                    for (i in segmentPos until segmentPos + segmentSize) {
                        // This is the same fold as java.util.Arrays.hashCode over the flattened
                        // bytes (start at 1, multiply by 31), so segment boundaries do not change
                        // the result.
                        result = 31 * result + this[i]
                    }
                    pos = segmentOffset
                }
            }
        }
        return result.also { hash = it }
    }

    // Compares the first byteCount bytes of this and other.
    override fun prefixEquals(other: CallSession, byteCount: Int): Boolean {
        // A byteCount larger than this string answers false before any segment is read.
        if (size() - byteCount < 0) return false
        var segment = this.segment(0)
        var pos = 0
        var posInOther = 0
        while (pos < byteCount) {
            val segmentOffset = if (segment == 0) 0 else directory[segment - 1]
            val segmentSize = directory[segment] - segmentOffset
            val segmentPos = directory[segments.size + segment]
            val bytesToCompare = Math.min(byteCount, segmentSize + segmentOffset) - pos
            // The check is delegated to other, given this segment's slice and the matching
            // position in other.
            if (!other.rangeEquals(posInOther, segments[segment], pos - segmentOffset + segmentPos, bytesToCompare)) {
                return false
            }
            posInOther += bytesToCompare
            pos += bytesToCompare
            segment++
        }
        return true
    }

    override fun transform() = CallSession(copyBytes()).transform()

    override fun copyBytes() = ByteArray(size()).also { bytes ->
        var pos = 0
        var previousOffset = 0
        directory.run {
            for (segment in segments.indices) {
                val segmentOffset = this[segment]
                val segmentPos = this[segments.size + segment]
                val segmentSize = segmentOffset - previousOffset
                // Each segment's slice is placed right after the previous one, giving the bytes in
                // logical order.
                segments[segment].copyInto(bytes, pos, segmentPos, segmentPos + segmentSize)
                pos += segmentSize
                previousOffset = segmentOffset
            }
        }
    }

    override fun write(buffer: Buffer, byteCount: Int) {
        /* Walk the object and add its segments. */
        var pos = 0
        var s = segment(0)
        directory.run {
            while (pos < byteCount) {
                val segmentOffset = if (s == 0) 0 else this[s - 1]
                val segmentSize = this[s] - segmentOffset
                val segmentPos = this[segments.size + s]
                val byteCountToWrite = Math.min(byteCount, segmentSize + segmentOffset) - pos
                val offsetInSegment = pos - segmentOffset + segmentPos
                // Each Segment is built over the array segments[s] itself, bounded to the slice
                // being written.
                val segment = Segment(segments[s], offsetInSegment, offsetInSegment + byteCountToWrite, true, false)

                val last = buffer.head
                // An empty buffer takes the first segment as head, linked to itself in both
                // directions. Later segments are pushed after the current tail, head.prev.
                if (last == null) {
                    segment.next = segment
                    segment.prev = segment
                    buffer.head = segment
                } else {
                    last.prev!!.push(segment)
                }
                pos += byteCountToWrite
                s++
            }
        }
        // size is raised once, by byteCount, after all the segments are linked.
        buffer.size += byteCount
    }

    override fun toString(): String {
        return CallSession(copyBytes()).toString()
    }

    override fun base64(): String {
        throw NullPointerException()
    }

}
