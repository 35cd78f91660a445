package one.wabbit.japanese

/** One step event of a presentation (Start, Play, Explain, Undo, ...), kept in the events table. */
data class StudyEvent(
    val id: Long = 0,
    val presentationId: Long,
    val kind: String,
    val at: Long,
    val detail: String = "",
)
