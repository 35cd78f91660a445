/*
 * Rates one memory card with MemoryScheduler and checks the due dates: a rating of 3 comes due
 * later than a 1, and a second good rating on the due day stretches the interval beyond the first.
 */
package one.wabbit.japanese

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MemorySchedulerTest {
    private val card = MemoryCard("w:1", "word", "食べる", "食べる", "l1", "l1")

    @Test
    fun aRatingMovesTheDueDate() {
        val now = 1_000L * MemoryScheduler.DAY
        val good = MemoryScheduler.rate(card, 3, now, "l1")
        val again = MemoryScheduler.rate(card, 1, now, "l1")
        assertEquals(1, good.reviews)
        assertTrue(good.dueAt > now)
        assertTrue(good.dueAt > again.dueAt)
        val later = MemoryScheduler.rate(good, 3, good.dueAt, "l2")
        assertTrue(later.dueAt - later.lastReview > good.dueAt - good.lastReview)
    }
}
