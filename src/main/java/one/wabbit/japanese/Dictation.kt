package one.wabbit.japanese

import java.text.Normalizer

/** Grades a typed dictation word by word: was each word heard, and was it spelled right. */
object Dictation {
    private const val KANJI_DIGITS = "〇一二三四五六七八九"
    private val DIGITS = Regex("[0-9]+")

    /** Every spelling that the corpus's lessons give each lexeme; any of them counts as written right. */
    class Context(lessons: List<Lesson>) {
        internal val spellings: Map<String, Set<String>> = lessons.flatMap { it.words }
            .groupBy({ it.lexeme.id }, { clean(it.surface) })
            .mapValues { it.value.toSet() }
    }

    /** Lesson word [index]: [heard] when its sound was written in some form; [written] is null when its spelling went untested. */
    class WordResult(val index: Int, val heard: Boolean, val written: Boolean?)

    /** [usable] is false when the answer was not typed in the lesson's script at all. */
    class Result(val usable: Boolean, val words: List<WordResult>)

    /** A word written with digits, also spelled in kanji numerals: 25時 gives 25時 and 二十五時; empty without digits. */
    fun digitSpellings(word: Word): List<String> {
        val surface = Normalizer.normalize(word.surface, Normalizer.Form.NFKC)
        if (surface.none { it in '0'..'9' }) return emptyList()
        return listOf(surface, DIGITS.replace(surface) { numeral(it.value.toLong()) }).distinct()
    }

    fun compare(lesson: Lesson, typed: String, context: Context): Result {
        val vietnamese = lesson.language == "vi"
        val usable = if (vietnamese) {
            // Tone marks need a Vietnamese keyboard, unless the line has none to write.
            typed.any { it.code > 0x7f && it.isLetter() } || lesson.text.none { it.code > 0x7f && it.isLetter() }
        } else {
            typed.any { it.code in 0x3040..0x30ff || it.code in 0x3400..0x9fff }
        }
        val kanjiTyped = typed.any { it.code in 0x3400..0x9fff }
        val written = clean(typed)
        val heard = sound(written, vietnamese)
        var from = 0
        val words = lesson.words.mapIndexed { i, w ->
            val spellings = (context.spellings[w.lexeme.id].orEmpty() + clean(w.surface) +
                digitSpellings(w).map(::clean) + w.lexeme.spellings.map { clean(it.text) }).filter { it.isNotEmpty() }
            val sounds = if (vietnamese) spellings.map { sound(it, true) } else listOf(sound(clean(w.reading), false))
            val spelled = find(written, spellings, from)
            val found = spelled ?: find(heard, sounds.filter { it.isNotEmpty() }, from)
            if (found != null) from = found
            WordResult(
                i, found != null,
                when {
                    spelled != null -> true
                    found == null -> null
                    // Kana for a kanji word tests its spelling only once the learner writes kanji.
                    vietnamese || kanjiTyped || w.surface.any { it in 'ァ'..'ヺ' } -> false
                    else -> null
                },
            )
        }
        return Result(usable, words)
    }

    /** The end of the first of [forms] in [text] at or after [from], or null. */
    private fun find(text: String, forms: List<String>, from: Int): Int? =
        forms.mapNotNull { form -> text.indexOf(form, from).takeIf { it >= 0 }?.let { it to it + form.length } }
            .minWithOrNull(compareBy({ it.first }, { -it.second }))?.second

    /** NFKC, lower case, without spaces and punctuation. */
    private fun clean(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKC).filter { SpeechDiff.normalize(it.toString()).isNotEmpty() }.lowercase()

    /** What a cleaned text sounds like, one character for each: katakana as hiragana, Vietnamese without its marks. */
    private fun sound(s: String, vietnamese: Boolean): String = if (vietnamese) {
        s.map { ch ->
            Normalizer.normalize(ch.toString(), Normalizer.Form.NFD).first().let { if (it == 'đ') 'd' else it }
        }.joinToString("")
    } else {
        s.map { if (it.code in 0x30A1..0x30F6) (it.code - 0x60).toChar() else it }.joinToString("")
    }

    /** [n] in kanji numerals below ten thousand: 25 is 二十五, 100 is 百; others digit by digit. */
    private fun numeral(n: Long): String {
        if (n == 0L || n > 9999) return n.toString().map { KANJI_DIGITS[it - '0'] }.joinToString("")
        return buildString {
            for ((unit, name) in listOf(1000L to "千", 100L to "百", 10L to "十")) {
                val d = (n / unit % 10).toInt()
                if (d > 1) append(KANJI_DIGITS[d])
                if (d > 0) append(name)
            }
            if (n % 10 != 0L) append(KANJI_DIGITS[(n % 10).toInt()])
        }
    }
}
