package one.wabbit.japanese

/**
 * Turns a list position into that item's key; index must lie within items.
 */
private class GrammarPageKeyLookup(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
