package one.wabbit.japanese

/**
 * Refers to its word and line by index rather than by object; top may be null.
 */
private data class WordSegment(
    val word: Int,
    val line: Int,
    val left: Float,
    val right: Float,
    val top: Float?,
)
