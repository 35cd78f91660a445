package one.wabbit.japanese

/**
 * Same as WordsTabTypeOf; an out-of-range idx throws, and null results pass through.
 */
internal class WordsTabTypeOf2(
    val contentType: (Candidate) -> Any?,
    val items: List<Candidate>,
) : (Int) -> Any? {
    override fun invoke(
        idx: Int,
    ): Any? =
        contentType(items[idx])
}
