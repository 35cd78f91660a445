/*
 * Holds one study session's state as an immutable value; since every field is a val, changes need
 * copy or a new instance.
 */
package one.wabbit.japanese

/**
 * Only id and release have no defaults, so every construction must pass them.
 */
data class StudySession(
    val slot: Int = 1,
    val id: String,
    val release: String,
    val stage: String = "All",
    val nextNew: Int = 0,
    val steps: Int = 0,
    val reviewGroup: String? = null,
    val reviewOffset: Int = 0,
    val lastReviewStep: Int = -100,
    val currentId: String? = null,
    val currentIsReview: Boolean = false,
    val presentationId: Long = 0L,
    val memoryKey: String? = null,
    val plan: String = "",
    val planAt: Int = -1
)
