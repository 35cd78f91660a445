package one.wabbit.japanese

/**
 * Same as WordsTabNullKey: always returns null, whatever it receives.
 */
internal object WordsTabNullKey2 : (Any?) -> Any? {
    override fun invoke(
        item: Any?,
    ): Any? =
        null
}
