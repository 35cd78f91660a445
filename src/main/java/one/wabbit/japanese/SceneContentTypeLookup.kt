package one.wabbit.japanese

/**
 * Content type for the item at a position; an out-of-range index throws.
 */
private class SceneContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
