package one.wabbit.japanese

/**
 * Turns a list index into that candidate's content type, which may be null.
 */
internal class WordsTabTypeOf(
    val contentType: (Candidate) -> Any?,
    val items: List<Candidate>,
) : (Int) -> Any? {
    override fun invoke(
        idx: Int,
    ): Any? =
        contentType(items[idx])
}
