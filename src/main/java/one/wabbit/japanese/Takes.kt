package one.wabbit.japanese

/** Take eligibility for a lesson's words and its string encoding. */
object Takes {
    /** Per-word flags, true where the word has ruby whose reading is not
     *  already visible; null when the lesson was already played. */
    fun eligibility(lesson: Lesson, played: Boolean,
                    readingVisible: (Int) -> Boolean): List<Boolean>? =
        if (played) null else lesson.words.indices.map { i ->
            val w = lesson.words[i]; w.ruby && !readingVisible(i)
        }

    /**
     * One character per word: [true, false] encodes as "kp".
     */
    fun encode(kanji: List<Boolean>) = kanji.joinToString("") { if (it) "k" else "p" }
    /**
     * An empty string or any character other than k or p gives null, so an empty list encodes to
     * "" and decodes to null.
     */
    fun decode(detail: String): List<Boolean>? =
        if (detail.isEmpty() || detail.any { it != 'k' && it != 'p' }) null
        else detail.map { it == 'k' }
}
