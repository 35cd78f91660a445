package one.wabbit.japanese

/** Opens one row's kanji page. */
internal class KanjiTabRowOpen(
    private val onOpen: (Route) -> Unit,
    private val row: KanjiRow,
) : () -> Unit {
    /**
     * Each call sends a fresh Kanji route built from the row's character.
     */
    override fun invoke() = onOpen(Route.Kanji(row.char))
}
