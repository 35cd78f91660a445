package one.wabbit.japanese

/**
 * Turns a per-word key function into an index-based one; index must be in range for items.
 */
internal class KanjiPageItemKey(val key: (KanjiWord) -> Any?, val items: List<KanjiWord>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
