package one.wabbit.japanese

/**
 * Returns null for every item, whatever the input.
 */
internal object GrammarTabItemsKeyDefault : Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}
