package one.wabbit.japanese

/**
 * Ignores its argument and always returns null, for any item.
 */
internal object WordsTabNullKey : (Any?) -> Any? {
    override fun invoke(
        item: Any?,
    ): Any? =
        null
}
