package one.wabbit.japanese

/** Opens one row's kanji page. */
internal class KanjiTabRowOpen(
    private val onOpen: (one.wabbit.japanese.Route) -> Unit,
    private val row: one.wabbit.japanese.KanjiRow,
) : () -> Unit {
    /**
     * Each call sends a fresh Kanji route built from the row's character.
     */
    override fun invoke() = onOpen(one.wabbit.japanese.Route.Kanji(row.char))
}
