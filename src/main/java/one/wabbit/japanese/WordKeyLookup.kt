package one.wabbit.japanese

/**
 * Looks up the key of the item at the given position; index must be valid.
 */
private class WordKeyLookup(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
