package one.wabbit.japanese

internal class GrammarTabItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<String>,
) : Function1<Int, Any> {
    /**
     * Maps a list index to the key of that item; an index outside items throws.
     */
    override operator fun invoke(i: Int): Any = this.key.invoke(this.items[i])
}
