/*
 * Creates a SemaphoreSegment from the given id and previous segment, with 0 as the third argument.
 */
package segment

object SegmentCreator : Function2<Long, SemaphoreSegment?, SemaphoreSegment> {
    override fun invoke(id: Long, prev: SemaphoreSegment?): SemaphoreSegment {
        return SemaphoreSegment(id, prev, 0)
    }

}
