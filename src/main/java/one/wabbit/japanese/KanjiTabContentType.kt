package one.wabbit.japanese

/** Looks up a row's content type by its index. */
internal class KanjiTabContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items. Null items pass through to contentType.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
