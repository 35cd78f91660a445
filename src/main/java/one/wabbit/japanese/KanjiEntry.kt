package one.wabbit.japanese

/** One kanji. */
data class KanjiEntry(
    val char: String,
    val track: Int,
    val firstLesson: Int,
    val strokeCount: Int?,
    val grade: Int?,
    val meanings: List<String>,
    val on: List<String>,
    val kun: List<String>,
    val keyword: String?,
    val cue: String?,
    val strokes: List<String>,
    /** Decomposition tree of the kanji. */
    val parts: List<KanjiPart>,
    /** Names of the components. */
    val partNames: List<String> = emptyList(),
) {
    /**
     * Prefers the keyword, then the first listed meaning; yields an empty string when there is no
     * keyword and no meanings.
     */
    val meaning: String get() = keyword ?: meanings.firstOrNull().orEmpty()
}
