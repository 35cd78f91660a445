package one.wabbit.japanese

/**
 * Turns a list index into that candidate's key; throws if idx is outside items.
 */
internal class WordsTabKeyOf(
    val key: (Candidate) -> Any,
    val items: List<Candidate>,
) : (Int) -> Any {
    override fun invoke(
        idx: Int,
    ): Any =
        key(items[idx])
}
