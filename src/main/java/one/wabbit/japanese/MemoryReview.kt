/*
 * Records one rating applied to a card, with before and after snapshots as JSON text and an undone
 * flag.
 */
package one.wabbit.japanese

data class MemoryReview(
    val id: Long = 0,
    val cardKey: String,
    val presentationId: Long,
    val rating: Int,
    val at: Long,
    val beforeJson: String,
    val afterJson: String,
    val algorithm: String =
        "FSRS-6/py-fsrs-6.3.0/retention-.9/one-10m-step/no-fuzz",
    val undone: Boolean = false
)
