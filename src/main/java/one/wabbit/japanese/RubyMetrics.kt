package one.wabbit.japanese

/**
 * Ruby metrics: the placeholder height is [ascent] - [overlap] + [reading], and a full line adds
 * [descent] to it.
 */
private data class RubyMetrics(
  val font: Float,
  val ascent: Float,
  val descent: Float,
  val reading: Float,
  val overlap: Float,
) {
  val placeholder: Float
    get() = ascent - overlap + reading

  val line: Float
    get() = placeholder + descent
}
