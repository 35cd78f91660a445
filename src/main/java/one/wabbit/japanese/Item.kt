package one.wabbit.japanese

/** One testable item: a word (keyed by its meaning) or a grammar point (keyed by its slug). */
data class Item(val kind: Kind, val id: String) {
    enum class Kind { Word, Grammar }
    companion object {
        /**
         * Keyed by meaning, so two words with the same meaning are one item.
         */
        fun word(meaning: String) = Item(Kind.Word, meaning)
        fun grammar(slug: String) = Item(Kind.Grammar, slug)
    }
}
