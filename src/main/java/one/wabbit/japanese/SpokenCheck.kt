package one.wabbit.japanese

/** A spoken answer against the rendering of the line that it came closest to. */
class SpokenMatch(
    val comparison: SpeechComparison,
    /** Per word of the matched rendering: said right, said wrong, or not reached. */
    val results: List<Boolean?>,
    /** The matched wording's index, or -1 for the lesson's own line. */
    val wording: Int,
    /** Every word of the matched rendering was said right. */
    val full: Boolean,
    /** Why the matched wording is marked unnatural, or null for a natural one. */
    val flagged: String?,
)

object SpokenCheck {
    /** Compares [text] with the lesson's line and each wording, and keeps the one with fewest differences, the line on ties. */
    fun closest(lesson: Lesson, wordings: List<Wording>, text: String): SpokenMatch =
        (listOf(Triple(-1, lesson.text, lesson.words)) + wordings.mapIndexed { i, w -> Triple(i, w.text, w.words) })
            .map { (index, line, words) ->
                val comparison = SpeechDiff.compare(line, words, text)
                val results = SpeechDiff.wordResults(line, words, comparison)
                val flagged = wordings.getOrNull(index)?.takeIf { !it.natural }?.why
                SpokenMatch(comparison, results, index, results.isNotEmpty() && results.all { it == true }, flagged)
            }
            .minBy { match -> match.comparison.ops.count { !it.match } }
}
