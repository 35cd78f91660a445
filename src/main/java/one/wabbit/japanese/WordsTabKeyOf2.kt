package one.wabbit.japanese

/**
 * Same lookup as WordsTabKeyOf; idx must be within items' bounds.
 */
internal class WordsTabKeyOf2(
    val key: (Candidate) -> Any,
    val items: List<Candidate>,
) : (Int) -> Any {
    override fun invoke(
        idx: Int,
    ): Any =
        key(items[idx])
}
