package one.wabbit.japanese

/**
 * Each modality the app trains, with its display label.
 */
enum class Skill(val label: String) {
  Reading("Reading"),

  Listening("Listening"),

  Speaking("Speaking"),

  Spelling("Spelling"),

  /**
   * A label may differ from its enum name, as here and for KanjiReading.
   */
  Handwriting("Kanji handwriting"),

  Grammar("Grammar"),

  KanjiReading("Kanji reading"),
}
