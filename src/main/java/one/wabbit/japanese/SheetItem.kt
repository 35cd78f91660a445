package one.wabbit.japanese

/** One row in a scrollable sheet: a word of a lesson, a lesson's lines, a lesson's sentence,
 * a kanji, or a grammar point. */
sealed interface SheetItem {
  /**
   * Data classes, so items with the same lesson and index compare equal.
   */
  data class WordAt(val lesson: Lesson, val index: Int) : SheetItem
  data class Lines(val lesson: Lesson) : SheetItem
  data class Sentence(val lesson: Lesson) : SheetItem
  /**
   * A String rather than a Char, so it can hold a surrogate pair.
   */
  data class Kanji(val char: String) : SheetItem
  /** A grammar point by key, with its lesson when one is known. */
  data class Grammar(val key: String, val lesson: Lesson?) : SheetItem
}
