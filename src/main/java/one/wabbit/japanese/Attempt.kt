package one.wabbit.japanese

/** One attempt in a presentation. Kind identifies how the answer is validated; result
 * is a string encoding that kind's outcome (see the encoding helpers below).
 * Answer is for display only. */
data class Attempt(
    val id: Long = 0,
    val presentationId: Long,
    val kind: String,                                  // one of the kind companion constants
    val at: Long,
    /** Describes the answer. */
    val answer: String,                                // human-readable label
    /** Result based off kind. */
    val result: String
) {
    companion object {
        // The attempt kinds.
        const val PRACTICE = "Practice"
        const val READ_ALOUD = "ReadAloud"
        const val MEANING = "Meaning"
        const val SPEECH = "Speech"
        const val DICTATION = "Dictation"

        // --- Encodings. Use these helpers to en/decode. ---

        // Word-correct flags joined by space, with - for an unheard word.
        fun speech(words: List<Boolean?>): String =
            words.joinToString(" ") { when (it) { true -> "1"; false -> "0"; null -> "-" } }
        fun speech(result: String): List<Boolean?> =
            result.split(' ').filter { it.isNotEmpty() }.map {
                when (it) { "1" -> true; "0" -> false; else -> null }
            }

        // Each word is a focus prefix followed by 1/0 for correctness, or - when there is no result.
        fun readAloud(words: List<Pair<Boolean?, Boolean>>): String =
            words.joinToString(" ") { (word, focusFirst) ->
                if (word == null) "-" else (if (focusFirst) "k" else "p") + (if (word) "1" else "0")
            }
        fun readAloud(result: String): List<Pair<Boolean?, Boolean>> =
            result.split(' ').filter { it.isNotEmpty() }.map { portion ->
                if (portion.length != 2) Pair(null, false) else Pair(portion[1] == '1', portion[0] == 'k')
            }

        fun meaning(wording: Int, words: List<Boolean?>): String = "$wording|" + speech(words)
        fun meaning(result: String): Pair<Int, List<Boolean?>> {
            val wording = result.substringBefore('|').toIntOrNull()
            return if (wording != null) Pair(wording, speech(result.substringAfter('|'))) else Pair(-1, emptyList())
        }

        // Each word is encoded as one token; -- means the word wasn't shown.
        fun dictation(words: List<Pair<Boolean, Boolean?>>): String =
            words.joinToString(" ") { (shown, correct) ->
                when { !shown -> "--"; correct == true -> "11"; correct == false -> "10"; else -> "1-" }
            }
        fun dictation(result: String): List<Pair<Boolean, Boolean?>> =
            result.split(' ').filter { it.isNotEmpty() }.map {
                when (it) { "11" -> Pair(true, true); "10" -> Pair(true, false); "1-" -> Pair(true, null); else -> Pair(false, null) }
            }

    }
}
