package one.wabbit.japanese

/**
 * Looks up the content type of the item at that position; index must be valid.
 */
private class WordContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
