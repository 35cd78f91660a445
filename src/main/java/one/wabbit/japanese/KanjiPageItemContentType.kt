package one.wabbit.japanese

/**
 * Index-based content type, read from the same word list as the row content.
 */
internal class KanjiPageItemContentType(val contentType: (KanjiWord) -> Any?, val items: List<KanjiWord>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
