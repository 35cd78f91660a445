package one.wabbit.japanese

internal object ScenesTabItemsKeyDefault : Function1<Any, Nothing?> {
    /**
     * Returns null for every item, whatever the input.
     */
    override fun invoke(it: Any): Nothing? = null
}
