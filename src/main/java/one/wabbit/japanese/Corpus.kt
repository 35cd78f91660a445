package one.wabbit.japanese

/**
 * The corpus read from the content pack. The release+quality
 * line is the pack's identity. The meaning redirects map answer
 * keys onto other answer keys; the book is the grammar
 * reference, empty by default.
 */
data class Corpus(
    val release: String,
    val lessons: List<Lesson>,
    val quality: String,
    val compatibleReleases: Set<String> = emptySet(),
    val meaningRedirects: Map<String, String> = emptyMap(),
    val book: GrammarBook = GrammarBook.Empty,
) {
    /**
     * The lessons of one stage - "All" keeping the corpus's
     * order.
     */
    fun forStage(stage: String): List<Lesson> =
        if (stage == "All") {
            // "All" returns the list itself, with every stage in corpus order.
            lessons
        } else {
            // A stage that no lesson has gives an empty list, not an error.
            lessons.filter { it.stage == stage }
        }
}
