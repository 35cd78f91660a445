package one.wabbit.japanese

/**
 * A returning sentence of a lesson, first read at [readAt]: [dueAt] is when it is due, [failures]
 * counts failed returns and [parked] marks it as set aside.
 */
data class SentenceReturn(
  val lessonId: String,
  val presentationId: Long,
  val readAt: Long,
  val dueAt: Long? = null,
  val failures: Int = 0,
  val parked: Boolean = false,
)
