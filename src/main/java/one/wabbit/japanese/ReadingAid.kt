package one.wabbit.japanese

/** How reading sits above the kanji — none, furigana, or romaji. */
enum class ReadingAid(val label: String) { None("None"), Furigana("Furigana"), Romaji("Romaji") }
