/*
 * Records one showing of a lesson position, with nullable reveal and completion times and activity
 * defaulting to Read.
 */
package one.wabbit.japanese

data class Presentation(
    val id: Long = 0, val sessionId: String, val release: String,
    val lessonId: String, val position: Int, val shownAt: Long,
    val revealedAt: Long? = null, val completedAt: Long? = null,
    val audioPlays: Int = 0, val isReview: Boolean = false,
    val undone: Boolean = false, val activity: String = "Read",
)
