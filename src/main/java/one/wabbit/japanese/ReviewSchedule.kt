package one.wabbit.japanese

/** One review scheduled for a group by one lesson session. */
data class ReviewSchedule(
    val groupId: String,
    val sessionId: String,
    val dueStep: Int,
    val dueAt: Long,
    val flags: Int = 1,
)
