package one.wabbit.japanese

/**
 * A grammar point, named [name] and described by its [formation], an [explanation] and a [note].
 *
 * @property key stable id; defaults to [name]
 * @property name label shown for the point
 * @property formation the pattern ("intransitive — no を-object", "～くなる")
 * @property explanation what it's for
 * @property note the more detailed note for this point
 * @property evidence the point's evidence ranges; empty by default
 */
data class GrammarNote(
    val name: String,
    val formation: String,
    val explanation: String,
    val note: String,
    val key: String = name,
    val evidence: List<IntRange> = emptyList(),
)
