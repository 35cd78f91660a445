package one.wabbit.japanese

/**
 * One piece of evidence about a [Kc].
 */
data class Evidence(
    val kc: Kc,
    val at: Long,
    val signal: Signal,
    val rating: Int = 0,
    val correct: Boolean = false,
    val presentation: Long = 0L,
    val aided: Boolean = false,
)
