/*
 * Holds one word row that contains a kanji.
 */
package one.wabbit.japanese

data class KanjiWord(
    val lexeme: String, val surface: String, val reading: String,
    val kanjiReading: String?, val kind: String?, val lessons: List<String>,
)
