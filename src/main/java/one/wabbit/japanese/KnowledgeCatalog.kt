package one.wabbit.japanese

import kotlin.math.ln

/**
 * [of] builds the flat list of learnable items ([ItemInfo]) from a [Corpus]:
 *
 *  - **word** items, one per meaning id, seeded from the lexeme's frequency rank when any word has
 *    one, otherwise from how often the word appears across the lessons;
 *  - **grammar** items, one per [one.wabbit.japanese.GrammarNote.key], seeded from the stage of the
 *    book's page for that key.
 */
object KnowledgeCatalog {
    /** Book stages in order; the index of a grammar page's stage seeds its item. */
    private val STAGE_ORDER = listOf("Foundation", "EverydayIntermediate", "AdvancedConversation", "ReadingExtension")

    /** Build the [ItemInfo] catalog: word items first, then grammar items. */
    fun of(corpus: Corpus): List<ItemInfo> {
        // Dedup page lexemes across lessons by their stable meaning id (one dictionary sense = one row).
        val words =
            linkedMapOf<String, MutableList<Word>>()
        // Linked maps keep first-seen order, so items follow the order their keys first appear
        // across the lessons.
        val grammar = linkedMapOf<String, MutableList<GrammarNote>>()
        // Word items get a speech recognition share only when every lesson is Japanese.
        val japanese = corpus.lessons.all { it.language == "ja" }
        for (lesson in corpus.lessons) {
            for (word in lesson.words) words.getOrPut(word.meaning.id) { mutableListOf() } += word
            for (note in lesson.grammar) grammar.getOrPut(note.key) { mutableListOf() } += note
        }

        // Rank-based seeding applies as soon as any word carries a frequency rank.
        val corpusRank = words.values.any { it.first().lexeme.rank != null }
        // Every group holds at least one word, so the maximum is at least 1 and the divisor below
        // is at least ln 2. The fallback only covers an empty corpus.
        val maxAppearances = words.values.maxOfOrNull { it.size } ?: 1
        val lemmas = words.map { (id, occurrences) ->
            val appearances = occurrences.size
            // Log share against the busiest word: 3 appearances with a maximum of 7 gives ln 4 /
            // ln 8 ≈ 0.67, and the busiest word gets 1.
            val seen = ln(appearances + 1.0) / ln(maxAppearances + 1.0)
            // Rank 2000 gives freq 0 and the 15000 default gives about 2.01. Rank 100 or better
            // saturates the ramp at 1, and rank 30000 or worse clamps it to 0.05. Without ranks,
            // one appearance gives freq 1 - ln 2 ≈ 0.31.
            val (freq, prior) = if (corpusRank) {
                // Words without a rank count as rank 15000.
                val rank = occurrences.first().lexeme.rank?.toDouble() ?: 15_000.0
                val freq = ln(rank / 2000)
                // Clamped log-rank ramp, blended with the word's share of appearances.
                val prior = (ln(30_000 / rank) / ln(300.0)).coerceIn(0.05, 1.0) * 0.7 + seen * 0.3
                freq to prior
            } else {
                // No rank data: seed from appearance counts alone.
                (1 - ln(appearances + 1.0)) to seen.coerceIn(0.05, 1.0)
            }
            // Headword from the first occurrence; the label falls back to the gloss when blank.
            ItemInfo(
                Item.word(id),
                occurrences.first().lemma,
                occurrences.first().meaning.label.ifBlank { occurrences.first().gloss },
                appearances, freq, prior,
                occurrences.any { hasKanji(it.surface) }, occurrences.any { spelled(it) },
                if (japanese) 0.8 else 0.0,
            )
        }

        // One item per grammar key; the name and fallback explanation come from the first occurrence.
        val patterns = grammar.map { (key, occurrences) ->
            // Stage index of the book's page for this key; 1.5 when the page or its stage is unknown.
            val stage = corpus.book.pages[key]?.stage
            // indexOf yields -1 for a stage name outside STAGE_ORDER, so such pages fall back like
            // missing ones.
            val stageIndex = stage?.let { STAGE_ORDER.indexOf(it) } ?: -1
            val freq = if (stageIndex >= 0) stageIndex.toDouble() else 1.5
            // Foundation (0) seeds -1.8 and 1.0, ReadingExtension (3) seeds 1.8 and 0.4, and the
            // 1.5 fallback seeds 0.0 and 0.7.
            ItemInfo(
                Item.grammar(key), occurrences.first().name,
                corpus.book.pages[key]?.summary ?: occurrences.first().explanation,
                occurrences.size,
                // Map the stage index onto the two seed scores.
                (freq - 1.5) * 1.2, 1.0 - freq * 0.2,
                false, false, 0.0,
            )
        }

        // Words first, then grammar items.
        return lemmas + patterns
    }

    /** Does this string contain a kanji (a CJK ideograph or the iteration mark '々')? */
    private fun hasKanji(s: String): Boolean =
        s.any { it.code in 0x4E00..0x9FFF || it.code in 0x3400..0x4DBF || it == '々' }

    /** Is this word spelled out: a ruby word, or one whose surface contains katakana? */
    private fun spelled(word: Word): Boolean = word.ruby ||
        word.surface.any { it.code in 0x30A1..0x30FA }
}
