package one.wabbit.japanese

internal class GrammarTabItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<String>,
) : Function1<Int, Any?> {
    /**
     * Maps a list index to that item's content type; an index outside items throws.
     */
    override operator fun invoke(i: Int): Any? = this.contentType.invoke(this.items[i])
}
