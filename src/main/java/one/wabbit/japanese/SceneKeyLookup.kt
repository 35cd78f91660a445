package one.wabbit.japanese

/**
 * Key for the item at a position; an out-of-range index throws.
 */
private class SceneKeyLookup(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
