package one.wabbit.japanese

/**
 * When meaning names no sense, sense is null and otherSenses holds every sense. Senses are matched
 * by their n alone.
 */
data class Word(
    val start: Int,
    val end: Int,
    val surface: String,
    val reading: String,
    val romaji: String,
    val lemma: String,
    val gloss: String,
    val ruby: Boolean,
    val lexeme: Lexeme,
    /** What this occurrence means in its context. */
    val meaning: Meaning,
    /** IPA transcription; empty when none. */
    val ipa: String = "",
) {
    /** Which sense of the lexeme this occurrence carries: the one [meaning] names, or null when
     *  [meaning] names none or one that isn't among the lexeme's senses. */
    val sense get() = meaning.sense?.let { n -> lexeme.senses.find { it.n == n } }

    /** The rest of the lexeme's senses -- everything but [sense]. On a word whose carried sense
     *  is not among the lexeme's senses, every sense belongs here. */
    val otherSenses get() = lexeme.senses.filter { !(meaning.sense != null && it.n == meaning.sense) }
}
