package one.wabbit.japanese

// A feedback event recorded against one presentation
data class Feedback(
    val id: Long = 0,
    val presentationId: Long,
    val kind: String,
    val wordStart: Int? = null,
    val createdAt: Long,
    val target: String? = null,
    val undoneAt: Long? = null,
)
