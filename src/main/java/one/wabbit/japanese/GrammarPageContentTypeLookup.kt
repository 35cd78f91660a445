package one.wabbit.japanese

/**
 * Turns a list position into that item's content type; index must be in range.
 */
private class GrammarPageContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
