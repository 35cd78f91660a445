package one.wabbit.japanese

/** Part rows declare no content type. */
internal object KanjiPageNullKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item gives all part rows one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
