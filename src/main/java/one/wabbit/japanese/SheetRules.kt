package one.wabbit.japanese

/**
 * Per-sheet render rules.
 */
data class SheetRules(
  val play: Boolean = true,
  /** Whether the item's lookup links are shown. */
  val links: Boolean = true,
  /** Callback to mark a word, if any. */
  val mark: ((Word) -> Unit)? = null,
  val marked: Set<Int> = emptySet(),
  /** Callback to flag a grammar point as unclear, if any. */
  val unclear: ((GrammarNote) -> Unit)? = null,
  val unclearKeys: Set<String> = emptySet(),
)
