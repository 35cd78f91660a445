package one.wabbit.japanese

/** Kanji rows declare no content type. */
internal object KanjiTabNullKey : (Any?) -> Nothing? {
    /**
     * The same null for every row puts all rows in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
