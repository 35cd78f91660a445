package one.wabbit.japanese

import android.content.Context

/**
 * One language the app teaches.
 */
enum class Edition(
    val code: String,
    val label: String,
    /** The bundle's filename. */
    val database: String,
    /** Which reading aids the reader is offered, in the order offered. */
    val aids: List<ReadingAid>,
    /** Whether speech is checked in this language. */
    val speechCheck: Boolean,
    /** Where the glosses came from. */
    val dictionary: String,
) {
    Japanese("ja", "日本語 · Japanese", "study.sqlite", listOf(ReadingAid.None, ReadingAid.Furigana, ReadingAid.Romaji), true, "JMdict"),

    // No reading toggles.
    Vietnamese("vi", "Tiếng Việt · Vietnamese", "study-vi.sqlite", emptyList(), false, "Wiktionary");

    /** Loads this edition's corpus. */
    suspend fun load(context: Context): Corpus = when (this) {
        // The when covers every entry, so a new edition will not compile until it has a loader.
        Japanese -> CorpusRepository(context).load()
        Vietnamese -> VietnameseCorpusRepository(context).load()
    }

    /**
     * A null or unrecognised code falls back to Japanese rather than failing.
     */
    companion object {
        /** The edition with [code], or Japanese if there is none. */
        fun of(code: String?): Edition = entries.find { it.code == code } ?: Japanese
    }
}
