/*
 * Computes FSRS-6 scheduling updates for MemoryCard values from a fixed weight table. rate derives
 * the new stability, difficulty, next state and due time, and returns an updated copy. For reviews
 * a day or more apart, rate consults retrievability, which estimates recall from elapsed whole
 * days and stability.
 */
package one.wabbit.japanese

import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.round

object MemoryScheduler {
    const val DAY = 86_400_000L

    // FSRS-6 model parameters
    val weights = doubleArrayOf(
        0.2120, 1.2931, 2.3065, 8.2956, 6.4133, .8334, 3.0194, .001, 1.8722,
        .1666, .796, 1.4835, .0614, .2629, 1.6483, .6014, 1.8729, .5425,
        .0912, .0658, .1542
    )
    private val decay = -weights[20]
    /**
     * Chosen so retrievability is exactly 0.9 when elapsed days equal stability, since (1 +
     * factor)^decay = 0.9.
     */
    private val factor = 0.9.pow(1 / decay) - 1.0

    private fun initialDifficulty(rating: Int) =
        (weights[4] - exp(weights[5] * (rating - 1)) + 1)

    fun retrievability(card: MemoryCard, now: Long): Double {
        // Never-reviewed cards and non-positive stability report zero recall, avoiding division by
        // zero.
        if (card.lastReview == 0L || card.stability <= 0.0) return 0.0
        val days = (now - card.lastReview).coerceAtLeast(0L) / DAY
        return (1 + factor * days / card.stability).pow(decay)
    }

    fun rate(card: MemoryCard, rating: Int, now: Long, lessonId: String): MemoryCard {
        require(rating in 1..4); require(now >= card.lastReview)
        val days = (now - card.lastReview) / DAY
        // First reviews take stability from weights[0..3]; the 0.001 floor keeps it positive for
        // later pow and division.
        val newStability = (if (card.reviews == 0) weights[rating - 1] else {
            if (days < 1) {
                val bonus = exp(weights[17] * (rating - 3 + weights[18])) *
                    card.stability.pow(-weights[19])
                val growth = if (rating >= 3) bonus.coerceAtLeast(1.0) else bonus
                card.stability * growth
            } else if (rating == 1) minOf(
                weights[11] * card.difficulty.pow(-weights[12]) *
                    ((card.stability + 1).pow(weights[13]) - 1) *
                    exp((1 - retrievability(card, now)) * weights[14]),
                card.stability / exp(weights[17] * weights[18])
            ) else card.stability * (1 + exp(weights[8]) * (11 - card.difficulty) *
                card.stability.pow(-weights[9]) *
                (exp((1 - retrievability(card, now)) * weights[10]) - 1) *
                if (rating == 2) weights[15] else 1.0 * if (rating == 4) weights[16] else 1.0)
        }).coerceAtLeast(0.001)
        val newDifficulty = (if (card.reviews == 0) initialDifficulty(rating) else
            weights[7] * initialDifficulty(4) +
                (1 - weights[7]) * (card.difficulty -
                    weights[6] * (rating - 3) * (10 - card.difficulty) / 9)
            ).coerceIn(1.0, 10.0)
        // factor and the multiplier cancel, so the interval is rounded stability: a new card rated
        // 3 gets 2.3065, so 2 days.
        val interval = round(
            newStability / factor * (0.9.pow(1 / decay) - 1)
        ).toLong().coerceIn(1, 36_500)
        // A lapse on a review card moves it to relearning; "again"/"hard" outside review keep the current state
        val state = when {
            // Ratings 3 and 4 from any state, and 2 in state 2, set state 2.
            rating == 1 && card.state == 2 -> 3
            rating in 1..2 && card.state != 2 -> card.state
            else -> 2
        }
        // Again is always due in ten minutes, and hard outside review in fifteen, whatever the
        // interval.
        val due = now + when {
            rating == 1 -> 10 * 60_000L
            rating == 2 && card.state != 2 -> 15 * 60_000L
            else -> interval * DAY
        }
        // A lapse counts only when a state-2 card is rated 1, and any deferral is cleared.
        return card.copy(lastLesson = lessonId, stability = newStability,
            difficulty = newDifficulty, state = state, lastReview = now,
            dueAt = due, reviews = card.reviews + 1,
            lapses = card.lapses + if (rating == 1 && card.state == 2) 1 else 0,
            deferredUntil = 0L)
    }
}
