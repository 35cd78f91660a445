package one.wabbit.japanese

/**
 * One rendering of the line, analyzed into [words].
 */
data class Wording(
    val text: String,              // this rendering
    val register: String,
    val words: List<Word>,
    /** Whether this wording is natural speech. */
    val natural: Boolean = true,
    /** Optional short explanation for the wording; empty when none. */
    val why: String = "",
    val prefer: Int = -1,
)
