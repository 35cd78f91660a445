/*
 * Builds spaced-review cards for words and grammar notes, each keyed by its kind plus a SHA-256
 * hex digest of an identity string. The same identity therefore always yields the same key.
 * matches and choose decide which lesson presents a card next. migratedIdentity rewrites old
 * lemma/gloss identities to meaning ids, and merge reconciles two copies of one card.
 */
package one.wabbit.japanese

import java.security.MessageDigest

/** Stable supported-deck identities for retrieval-practice kinds. */
object RetrievalTargets {
    private val HEX = "0123456789abcdef".toCharArray()

    fun identity(word: Word): String = word.meaning.id

    /**
     * Joins the trimmed lemma and the trimmed, lowercased gloss with U+001F; migratedIdentity
     * treats that separator as the mark of a legacy identity.
     */
    fun legacyIdentity(word: Word): String =
        "${word.lemma.trim()}\u001f${word.gloss.trim().lowercase()}"

    fun key(kind: String, identity: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray())
        val hex = CharArray(digest.size * 2)
        digest.forEachIndexed { index, byte ->
            val value = byte.toInt()
            // The expression groups as (value shr 4) and 0xf, so the masks strip sign extension.
            // For byte 0xAB, value is -85: shifting gives -6, masking gives 10 ('a'), and the low
            // nibble gives 11 ('b').
            hex[index * 2] = HEX[value shr 4 and 0xf]
            hex[index * 2 + 1] = HEX[value and 0xf]
        }
        return "$kind:${String(hex)}"
    }

    fun word(word: Word, lesson: Lesson) = key("Word", identity(word)).let {
        MemoryCard(it, "Word", word.lemma, identity(word), lesson.id, lesson.id)
    }

    fun grammar(note: GrammarNote, lesson: Lesson) = MemoryCard(
        key("Grammar", note.key), "Grammar", note.name, note.key, lesson.id, lesson.id,
    )

    fun matches(card: MemoryCard, lesson: Lesson): Boolean = when (card.kind) {
        "Word" -> lesson.words.any { identity(it) == card.identity }
        "Grammar" -> lesson.grammar.any { it.key == card.identity }
        else -> false
    }

    fun choose(card: MemoryCard, lessons: List<Lesson>): Lesson? {
        val matches = lessons.filter { matches(card, it) }
        val last = lessons.firstOrNull { it.id == card.lastLesson }
        val distinctScene = matches.filterNot { it.groupId == last?.groupId }
        // Prefers lessons outside the last lesson's group, then any lesson other than the last
        // one, then every match.
        val eligible = distinctScene.ifEmpty { matches.filterNot { it.id == card.lastLesson } }
            .ifEmpty { matches }
        // Rotates by review count: with 3 eligible lessons and 4 reviews it picks index 1. With no
        // matches, coerceAtLeast avoids division by zero and the result is null.
        return eligible.getOrNull(card.reviews % eligible.size.coerceAtLeast(1))
    }

    /** Maps a legacy Word identity to its current meaning id, or null if none is found. */
    fun migratedIdentity(card: MemoryCard, corpus: Corpus): String? {
        if (card.kind != "Word") return null
        corpus.meaningRedirects[card.identity]?.let { return it }
        if (!card.identity.contains('\u001f')) return null
        // Searches the source lesson, then the last lesson, then every lesson, so those two may be
        // checked twice.
        val candidates = sequenceOf(
            corpus.lessons.firstOrNull { it.id == card.sourceLesson },
            corpus.lessons.firstOrNull { it.id == card.lastLesson },
        ).filterNotNull() + corpus.lessons.asSequence()
        return candidates
            .firstNotNullOfOrNull { lesson ->
                lesson.words.firstOrNull { legacyIdentity(it) == card.identity }
            }
            ?.let(::identity)
    }

    /** Keeps the more recently reviewed card; on equal timestamps the one with more reviews, else [a]. */
    fun merge(a: MemoryCard, b: MemoryCard): MemoryCard =
        if (b.lastReview > a.lastReview || b.lastReview == a.lastReview && b.reviews > a.reviews) b else a
}
