/*
 * Holds the result of comparing a speech transcript with expected kana, and turns its diff
 * operations into grouped mismatches and a readable summary. The differences getter walks ops in
 * order and joins each run of non-matching ops into one expected/heard pair, which summary then
 * formats.
 */
package one.wabbit.japanese

data class SpeechComparison(
    val raw: String,
    val cleaned: String,
    val ignored: List<String>,
    val expected: List<DiffPiece>,
    val recognized: List<DiffPiece>,
    val ops: List<DiffOp> = emptyList(),
) {
    /**
     * Recomputed on every access; for example, ops match, (か→が), (none→ー), match yield one pair
     * ("か", "がー").
     */
    val differences: List<Pair<String, String>>
        get() = buildList {
            var expected = StringBuilder()
            var heard = StringBuilder()

            // Emits the pending mismatched run, if any, and starts a new one.
            fun flush() {
                if (expected.isNotEmpty() || heard.isNotEmpty()) {
                    add(expected.toString() to heard.toString())
                }
                expected = StringBuilder()
                heard = StringBuilder()
            }

            for (op in ops) {
                if (op.match) {
                    flush()
                } else {
                    op.expected?.let { expected.append(it) }
                    op.heard?.let { heard.append(it) }
                }
            }
            // Emits a mismatched run that reaches the end of ops, since no later match would flush
            // it.
            flush()
        }

    fun summary(): String {
        val diffs = differences
        if (diffs.isEmpty()) return "The transcript matches the expected kana."
        val descriptions = diffs.take(4).joinToString("; ") { (expectedText, heardText) ->
            val expectedPart = if (expectedText.isEmpty()) "nothing" else expectedText
            val heardPart = if (heardText.isEmpty()) "nothing" else heardText
            "expected $expectedPart, heard $heardPart"
        }
        // Only four pairs are described; with six differences this is 2, giving "; and 2 more."
        val moreCount = diffs.size - 4
        val more = if (moreCount > 0) "; and $moreCount more" else ""
        val noun = if (diffs.size == 1) "difference" else "differences"
        return "${diffs.size} $noun: $descriptions$more."
    }
}
