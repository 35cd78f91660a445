/*
 * Holds a card's identity fields and scheduling state, which MemoryScheduler.rate reads and
 * returns as an updated copy.
 */
package one.wabbit.japanese

data class MemoryCard(
    val key: String,
    val kind: String,
    val label: String,
    val identity: String,
    val sourceLesson: String,
    val lastLesson: String,
    val stability: Double = 0.0,
    val difficulty: Double = 0.0,
    val state: Int = 1,
    val lastReview: Long = 0L,
    val dueAt: Long = 0L,
    val reviews: Int = 0,
    val lapses: Int = 0,
    val deferredUntil: Long = 0L
)
