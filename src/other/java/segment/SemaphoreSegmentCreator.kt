/*
 * Creates a SemaphoreSegment from the id and previous segment, passing 0 as its third argument.
 */
package segment

object SemaphoreSegmentCreator : Function2<Long, SemaphoreSegment?, SemaphoreSegment> {
    override fun invoke(id: Long, prev: SemaphoreSegment?): SemaphoreSegment {
        return SemaphoreSegment(id, prev, 0)
    }
}
