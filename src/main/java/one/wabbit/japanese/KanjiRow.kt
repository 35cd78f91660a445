package one.wabbit.japanese

/** A kanji with its track and meaning. */
data class KanjiRow(val char: String, val track: Int, val meaning: String)
