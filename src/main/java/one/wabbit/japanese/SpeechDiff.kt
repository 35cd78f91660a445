/*
 * SpeechDiff turns a reference sentence and a speech transcript into comparable hiragana strings
 * and aligns them by edit distance. compare removes artifact phrases from the transcript's ends.
 * It then rewrites digit spellings and kanji surfaces as word readings and reads any remaining
 * kanji through the tokenizer. Finally it backtracks a Levenshtein table into per-character pieces
 * and ops. wordResults maps those ops back onto each word's span of the reading-based target. Both
 * methods depend on normalize and treat word start and end as code point offsets into text.
 */
package one.wabbit.japanese

import com.atilika.kuromoji.ipadic.Tokenizer
import java.text.Normalizer

object SpeechDiff {
    /**
     * Lazy, so the Kuromoji dictionary loads only on the first tokenize call or on warm.
     */
    private val tokenizer by lazy { Tokenizer() }

    /** Loads the tokenizer ahead of its first use. */
    fun warm() { tokenizer }

    /**
     * Phrases removed only when they open or close the transcript and the reference sentence does
     * not contain them.
     */
    private val artifacts = listOf(
        "ご視聴ありがとうございました",
        "ご視聴ありがとうございます",
        "字幕をご覧いただきありがとうございます",
        "チャンネル登録よろしくお願いします",
        "字幕は自動生成されています",
    )

    internal fun readKanji(text: String): String {
        // 0x3400..0x9fff spans the CJK ideograph blocks; text without any ideograph is returned as
        // is, skipping the tokenizer.
        if (!text.any { it.code in 0x3400..0x9fff }) return text
        return tokenizer.tokenize(text).joinToString("") { t ->
            val reading = t.reading
            val hasKanji = t.surface.any { it.code in 0x3400..0x9fff }
            // A reading of "*" counts as no reading, so the surface is kept; readings come out as
            // katakana and normalize turns them into hiragana.
            if (reading != null && reading != "*" && hasKanji) normalize(reading) else t.surface
        }
    }

    fun normalize(s: String): String = buildString {
        // NFKC folds width variants first, for example half-width katakana into full-width, so the
        // later range checks see a single form.
        val n = Normalizer.normalize(s, Normalizer.Form.NFKC)
        for (ch in n) {
            if (ch.isWhitespace()) continue
            val t = Character.getType(ch).toByte()
            // Only punctuation categories and whitespace are dropped; letters, digits, symbols and
            // the prolonged sound mark are kept.
            if (t == Character.DASH_PUNCTUATION || t == Character.START_PUNCTUATION ||
                t == Character.END_PUNCTUATION || t == Character.CONNECTOR_PUNCTUATION ||
                t == Character.OTHER_PUNCTUATION || t == Character.INITIAL_QUOTE_PUNCTUATION ||
                t == Character.FINAL_QUOTE_PUNCTUATION) continue
            // Katakana U+30A1..U+30F6 shift down by 0x60 to hiragana, for example ア U+30A2 becomes
            // あ U+3042.
            append(if (ch.code in 0x30A1..0x30F6) (ch.code - 0x60).toChar() else ch)
        }
    }

    /**
     * Aligns the reference sentence with the transcript character by character, after stripping
     * known transcription artifacts from the start and end of the transcript.
     */
    fun compare(text: String, words: List<Word>, raw: String): SpeechComparison {
        var transcript = raw.trim()
        val stripped = mutableListOf<String>()
        for (marker in artifacts.filter { normalize(text).indexOf(normalize(it)) < 0 }) {
            // The length check leaves a transcript that is nothing but the marker untouched; each
            // marker is tried once at the start and once at the end, in list order.
            if (transcript.startsWith(marker) && normalize(transcript).length > normalize(marker).length) {
                stripped += transcript.substring(0, marker.length)
                transcript = transcript.substring(marker.length).trim()
            }
            val tail = transcript.trimEnd()
            if (tail.endsWith(marker) && normalize(tail).length > normalize(marker).length) {
                stripped += marker
                transcript = tail.dropLast(marker.length).trimEnd()
            }
        }
        val heard = normalize(transcript).let { heard ->
            // fold spelled-out numbers back to the words' digit readings, longest spellings first
            val digits = words.flatMap { w -> Dictation.digitSpellings(w).map { normalize(it) to normalize(w.reading) } }
            // Longest spellings go first, so a longer spelling is not broken up by the replacement
            // of a shorter one inside it.
            digits.sortedByDescending { it.first.length }.fold(heard) { acc, (spelling, digit) ->
                acc.replace(spelling, digit)
            }
        }.let { heard ->
            // replace kanji spellings of the words with their readings, longest surfaces first
            words.sortedByDescending { normalize(it.surface).length }.fold(heard) { acc, w ->
                val surface = normalize(w.surface)
                val reading = normalize(w.reading)
                // Only surfaces containing kanji are replaced, so kana words are not rewritten.
                if (surface.isNotEmpty() && reading.isNotEmpty() && surface.any { it.code in 0x3400..0x9fff }) {
                    acc.replace(surface, reading)
                } else acc
            }
        }.let { readKanji(it) }

        // recompose the target sentence with word readings so both sides are comparable
        val target = buildString {
            var prev = 0
            for (w in words) {
                // Code point offsets become char indices; gaps between words are kept and each
                // word becomes its reading, for example "私は" with 私 reading わたし gives "わたしは".
                val s = text.offsetByCodePoints(0, w.start); val e = text.offsetByCodePoints(0, w.end)
                append(text.substring(prev, s)); append(w.reading); prev = e
            }
            append(text.substring(prev))
        }.let { readKanji(normalize(it)) }.take(500).toList()
        val heardKana = heard.take(500).toList()

        // levenshtein alignment, backtracked into diff pieces and ops
        val d = Array(target.size + 1) { IntArray(heardKana.size + 1) }
        (0..target.size).forEach { d[it][0] = it }
        (0..heardKana.size).forEach { d[0][it] = it }
        for (i in 1..target.size) for (j in 1..heardKana.size) {
            d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1,
                d[i - 1][j - 1] + if (target[i - 1] == heardKana[j - 1]) 0 else 1)
        }
        val targetPieces = mutableListOf<DiffPiece>()
        val heardPieces = mutableListOf<DiffPiece>()
        val ops = mutableListOf<DiffOp>()
        var i = target.size; var j = heardKana.size
        while (i > 0 || j > 0) {
            when {
                // Backtracking prefers a diagonal step, then a target char missing from the
                // transcript, else an extra transcript char; pieces are collected from the end,
                // hence the reversals on return.
                i > 0 && j > 0 && d[i][j] == d[i - 1][j - 1] + if (target[i - 1] == heardKana[j - 1]) 0 else 1 -> {
                    val match = target[i - 1] == heardKana[j - 1]
                    ops += DiffOp(target[i - 1], heardKana[j - 1])
                    targetPieces += DiffPiece(target[i - 1].toString(), match)
                    heardPieces += DiffPiece(heardKana[j - 1].toString(), match)
                    i--; j--
                }
                i > 0 && d[i][j] == d[i - 1][j] + 1 -> {
                    ops += DiffOp(target[i - 1], null)
                    targetPieces += DiffPiece(target[i - 1].toString(), false); i--
                }
                else -> { ops += DiffOp(null, heardKana[j - 1]); heardPieces += DiffPiece(heardKana[j - 1].toString(), false); j-- }
            }
        }
        return SpeechComparison(raw, transcript, stripped, targetPieces.reversed(), heardPieces.reversed(), ops.reversed())
    }

    /**
     * Maps each word to whether all of its characters matched in the comparison with no insertion
     * inside it, or null when the comparison does not cover the word.
     */
    fun wordResults(text: String, words: List<Word>, comparison: SpeechComparison): List<Boolean?> {
        val ranges = mutableListOf<IntRange>()
        var prev = 0
        var start = 0
        for (w in words) {
            val s = text.offsetByCodePoints(0, w.start); val e = text.offsetByCodePoints(0, w.end)
            // Word ranges are positions in the normalized target, built by adding normalized gap
            // and reading lengths.
            start += normalize(text.substring(prev, s)).length
            val end = start + normalize(w.reading).length
            ranges += start until end
            start = end
            prev = e
        }
        val comparisons = BooleanArray(start)
        var heardIndex = 0
        val insertedAt = mutableSetOf<Int>()
        // heardIndex advances only on ops that have an expected char, so it indexes target
        // positions; an insertion is recorded at the target position it precedes.
        comparison.ops.forEach { op ->
            if (op.expected == null) insertedAt += heardIndex
            else {
                if (heardIndex < comparisons.size) comparisons[heardIndex] = op.match
                heardIndex++
            }
        }
        // An insertion counts against a word only strictly after its first char: with range 3..5,
        // an insertion at 4 or 5 fails the word, one at 3 does not.
        return ranges.map { range ->
            if (range.isEmpty() || range.last >= minOf(heardIndex, comparisons.size)) null
            else range.all(comparisons::get) && insertedAt.none { it > range.first && it <= range.last }
        }
    }
}
