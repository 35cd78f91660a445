package one.wabbit.japanese

/**
 * Returns null for every item, so no item gets a key of its own.
 */
private object GrammarPageNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
