package one.wabbit.japanese

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow

/**
 * Everything derived here is fixed to the single instant [now], which is a val. The per-day and
 * per-item caches stay valid only because [now] never changes.
 */
class LearnerModel private constructor(
    private val info: Map<Item, ItemInfo>,
    private val filters: Map<Item, ItemFilter>,
    private val fit: Fit,
    internal val rates: Rates,
    private val evidenceCount: Map<Skill, Int>,
    internal val speed: Map<Skill, Double>,
    internal val speedAtLimit: Set<Skill>,
    private val start: Double,
    internal val curve: Curve,
    private val inputs: Inputs,
    private val params: Params,
    val now: Long,
) {
    private class Inputs(
        val items: List<ItemInfo>,
        val evidence: List<Evidence>,
        val sentences: List<SentenceEvidence>,
    )

    private enum class Part {
        Dictation,
        Speaking,
        TakeHidden,
        TakeVisible,
    }

    private class Value(
        val gain: Double,
        val information: Double,
        val value: Double,
    )

    /**
     * [now] is in milliseconds and becomes fractional days here: 129_600_000 ms gives 1.5. [start]
     * and the cache keys below use the same day scale.
     */
    private val today = now / 86_400_000.0
    private val scratch = Memory.Scratch(curve, params.growthScale)

    /**
     * Scratch buffers that [ahead] overwrites on every call. Their length of 15 must match the
     * position loop in [ahead].
     */
    private val nowRecall = DoubleArray(15)
    private val positions = DoubleArray(15)
    /**
     * [ahead] with zero elapsed days, computed once.
     */
    private val fresh = DoubleArray(15).also { ahead(0.0, it) }
    /**
     * Keys are exact Double days, so two last-review times share an entry only when they convert
     * to the same value.
     */
    private val nowByDay = HashMap<Double, DoubleArray>()
    private val aheadByDay = HashMap<Double, DoubleArray>()

    /** Mean predicted recall over the [Memory.KNOWN_BEFORE] positions, read from [start] to today. */
    private val knownAhead = DoubleArray(15).also { a ->
        ahead(today - start, a)
    }.let { a -> Memory.KNOWN_BEFORE.sumOf { a[it] } / Memory.KNOWN_BEFORE.size }

    /** Per balanced skill: its weight, scaled up where its count-weighted mastery lags the weighted mean. */
    private val balance: Map<Skill, Double> by lazy {
        val mastery = BALANCED.mapNotNull { skill ->
            val items = info.values.filter { has(it, skill) }
            val total = items.sumOf { it.count }.toDouble()
            // A skill whose matching items have no total count is left out of the map. This keeps
            // the division below away from zero.
            if (total <= 0.0) {
                null
            } else {
                // An item with no estimate counts as 0 mastery but still adds its count to the
                // total.
                skill to items.sumOf { it.count * (estimate(Kc(it.item, skill))?.mastered ?: 0.0) } / total
            }
        }.toMap()
        val weighted = mastery.entries.sumOf { (skill, m) -> weight(skill) * m }
        // If no skill survives, the weight sum is 0. The floor then makes the mean 0 instead of
        // NaN.
        val mean = weighted / mastery.keys.sumOf { weight(it) }.coerceAtLeast(1e-9)
        // Both sides are floored at 0.02 so that zero mastery gives a finite boost. With mean 0.5,
        // m 0.1 and BALANCE 1, the weight is scaled by 5. With m 0, it is scaled by 25.
        mastery.mapValues { (skill, m) ->
            weight(skill) * (max(mean, 0.02) / max(m, 0.02)).pow(BALANCE)
        }
    }

    private val values = HashMap<Pair<Item, Part>, Value>()
    private val understood = HashMap<Item, Double>()

    /** Recall after [days] at each position, scaled by the tail curves' weighted reading of that position. */
    private fun ahead(days: Double, out: DoubleArray) {
        curve.recalls(days, nowRecall)
        curve.redated(days, positions)
        // With this log, x in the loop equals ln(30 / (STABILITY[0] * 2^positions[i])).
        val log = ln(30.0 / Memory.STABILITY[0])
        // Position 0 is always 0, so the loop starts at 1.
        out[0] = 0.0
        for (i in 1 until 15) {
            val x = log - positions[i] * ln(2.0)
            var tail = 0.0
            // The mixture weights 0.4, 0.4 and 0.2 sum to 1, so tail is a weighted mean of the
            // three curves.
            for ((tailCurve, weight) in TAILS) {
                tail += weight * tailCurve.at(x)
            }
            out[i] = nowRecall[i] * tail
        }
    }

    /** Recall today for a last review on day [last], cached per day. */
    private fun recallNow(last: Double): DoubleArray = nowByDay.getOrPut(last) {
        // [last] is on the same day scale as [today], so the argument is the number of days since
        // that review.
        DoubleArray(15).also { curve.recalls(today - last, it) }
    }

    /** [ahead] from a last review on day [last] to today, cached per day. */
    private fun recallAhead(last: Double): DoubleArray = aheadByDay.getOrPut(last) {
        DoubleArray(15).also { ahead(today - last, it) }
    }

    internal val speechFalse: Double
        get() = rates.speechFalse

    internal val slope: Double
        get() = fit.slope

    internal val marking: Double
        get() = rates.marking

    private fun prior(kc: Kc, i: ItemInfo): DoubleArray = fit.prior(kc, i)

    companion object {
        const val BLOCK_SECONDS = 120.0
        // Read in the milliseconds of [now], this is ten minutes. MATCH_WINDOW below is thirty
        // minutes.
        private const val BURST_WINDOW = 600_000L
        const val DICTATION_SECONDS = 45.0
        private const val EXPOSURE_LEARN = 0.1
        private const val GRAMMAR_WEIGHT = 0.25
        private const val HANDWRITING_OFFSET = 1.5
        const val INFORMATION_WEIGHT = 0.1
        private const val KANJI_READING_WEIGHT = 0.15
        private const val LATER_EXPOSURES = 3
        private const val LEAK_PRIOR_MEAN = 0.3
        private const val MARKED_UNDERSTOOD = 0.1
        private const val MATCH_WINDOW = 1_800_000L
        private const val MISTAKEN_CORRECTION = 0.03
        private const val NESTED_PRIOR = 0.02
        private const val OFFSET_SD = 1.5
        private const val PRIOR_EXPOSURES = 1
        const val READINESS = 0.25
        const val RECALL_SECONDS = 10.0
        private const val REMEMBERED = 0.4
        private const val RETURN_MAX_DAYS = 4.0
        // One twelfth of a day, which is two hours.
        private const val RETURN_MIN_DAYS = 0.08333333333333333
        const val RETURN_RECALL = 0.8
        const val REVIEW_THRESHOLD = 0.003
        private const val SKILL_SPEED_SD = 1.0
        private const val SLIP = 0.1
        const val SPEAKING_SECONDS = 25.0
        private const val SPEED_LIMIT = 2.5
        private const val SPEED_SD = 1.0
        private const val SPEED_STEP = 1.0
        const val TAKE_SECONDS = 15.0
        const val TAKE_THRESHOLD = 0.001

        // Grid from -8 to 8 in steps of 0.25.
        private val THETA = DoubleArray(65) { it * 0.25 - 8.0 }

        // These weights sum to 1.0.
        private val FLUENCY_WEIGHTS =
            mapOf(
                Skill.Speaking to 0.3,
                Skill.Listening to 0.3,
                Skill.Reading to 0.25,
                Skill.Spelling to 0.1,
                Skill.Handwriting to 0.05,
            )

        private val OFFSET =
            mapOf(
                Skill.Listening to 0.5,
                Skill.Speaking to 1.0,
                Skill.Spelling to 1.5,
                Skill.KanjiReading to 0.7,
            )

        private val MARKING = doubleArrayOf(0.003, 0.03, 0.1, 0.25, 0.45, 0.65, 0.85)
        // Each value array has a parallel log-prior array of the same length, matched by index.
        // Every such prior sums to 1 before the log.
        private val MARKING_LOG_PRIOR =
            doubleArrayOf(0.15, 0.06, 0.09, 0.15, 0.2, 0.2, 0.15).map { ln(it) }.toDoubleArray()

        private val WORD_SKILLS =
            listOf(
                Skill.Reading,
                Skill.KanjiReading,
                Skill.Listening,
                Skill.Speaking,
                Skill.Spelling,
                Skill.Handwriting,
            )
        private val GRAMMAR_SKILLS = listOf(Skill.Grammar)
        // This is the exponent used in [balance]. At 0, every skill keeps its plain weight.
        private var BALANCE = 1.0
        private val BALANCED =
            listOf(
                Skill.Reading,
                Skill.Listening,
                Skill.Speaking,
                Skill.Spelling,
                Skill.Grammar,
                Skill.KanjiReading,
            )
        private val TRANSFERS =
            mapOf(
                Skill.Reading to
                    listOf(Skill.Listening, Skill.Speaking, Skill.Spelling, Skill.KanjiReading),
                Skill.Listening to
                    listOf(Skill.Reading, Skill.Speaking, Skill.Spelling),
                Skill.Speaking to listOf(Skill.Reading, Skill.Listening, Skill.Spelling),
                Skill.Spelling to
                    listOf(
                        Skill.Reading,
                        Skill.Listening,
                        Skill.Speaking,
                        Skill.Handwriting,
                        Skill.KanjiReading,
                    ),
                Skill.KanjiReading to
                    listOf(Skill.Reading, Skill.Listening, Skill.Spelling),
            )

        private val VARIATIONS =
            listOf(
                Params(0.07, 0.0, -1.0, 1.0, -0.15, 6.0, 0.4, 0.1, 2.5, 0.3),
                Params(0.5, 0.2, 1.0, -1.0, 0.15, 1.0, 1.5, -0.1, -0.5, 0.05),
                Params(0.5, 0.2, -1.0, -1.0, -0.15, 4.0, 1.5, 0.1, 0.5, 0.3),
                Params(0.07, 0.0, 1.0, 1.0, 0.15, 1.0, 0.5, -0.1, 0.5, 0.05),
            )

        // At 0 this gives 0.5, and it is symmetric around that point.
        private val SIGMOID = Table.of(-30.0, 30.0, 0.01) { d -> 1 / (exp(-d) + 1) }

        // Prior-weighted mixture of sigmoids shifted by each factor's offset.
        private val PRIOR_KNOWN = Table.of(-30.0, 30.0, 0.05) { d ->
            (0 until 3).sumOf { Factor.PRIOR[it] * SIGMOID.at(Factor.U[it] + d) }
        }

        // Transfer targets per skill; row 0 leaves out kanji reading and handwriting, row 1 keeps all.
        private val TARGETS: Array<Array<List<Skill>>> = Array(2) { i ->
            Array(Skill.entries.size) { s ->
                (TRANSFERS[Skill.entries[s]] ?: emptyList()).filter {
                    // Row 0 drops kanji reading and handwriting as targets. Because rows are
                    // indexed by Skill.entries order, a lookup must use the skill's ordinal.
                    i == 1 || (it != Skill.KanjiReading && it != Skill.Handwriting)
                }
            }
        }

        private val BURSTS =
            setOf(Signal.Spoken, Signal.Heard, Signal.Written, Signal.ReadAloud, Signal.SpokenFromMeaning)
        private val HEARD_MARKS =
            setOf(Signal.Unmarked, Signal.Marked, Signal.MarkedAfterReveal, Signal.LookedUp)
        private val MARKED =
            listOf(
                Signal.Unmarked,
                Signal.Marked,
                Signal.GrammarSeen,
                Signal.GrammarUnclear,
                Signal.MarkedAfterReveal,
            )
        private val SPEECH = listOf(Signal.Spoken, Signal.ReadAloud, Signal.SpokenFromMeaning)
        private val MARKS = setOf(Signal.Marked, Signal.MarkedAfterReveal, Signal.GrammarUnclear)

        private val LEAKS = doubleArrayOf(0.1, 0.2, 0.3, 0.45, 0.6)
        private val LEAK_LOG_PRIOR =
            doubleArrayOf(0.15, 0.25, 0.3, 0.2, 0.1).map { ln(it) }.toDoubleArray()
        private val CATCHES = doubleArrayOf(0.0, 0.2, 0.4, 0.6)
        private val CATCH_LOG_PRIOR =
            doubleArrayOf(0.25, 0.25, 0.3, 0.2).map { ln(it) }.toDoubleArray()
        private val ARTICULATIONS = doubleArrayOf(0.6, 0.7, 0.8, 0.9, 0.97)
        private val ARTICULATION_LOG_PRIOR =
            doubleArrayOf(0.1, 0.2, 0.3, 0.25, 0.15).map { ln(it) }.toDoubleArray()
        private val OVERRATES = doubleArrayOf(0.03, 0.08, 0.15, 0.25, 0.35)
        private val OVERRATE_LOG_PRIOR =
            doubleArrayOf(0.2, 0.3, 0.25, 0.15, 0.1).map { ln(it) }.toDoubleArray()
        private val SLOPES = doubleArrayOf(0.7, 1.0, 1.5, 2.2)
        private val SLOPE_LOG_PRIOR =
            doubleArrayOf(0.2, 0.35, 0.3, 0.15).map { ln(it) }.toDoubleArray()
        private val SPEECH_FALSES = doubleArrayOf(0.15, 0.25, 0.35, 0.45)
        private val SPEECH_LOG_PRIOR =
            doubleArrayOf(0.2, 0.3, 0.3, 0.2).map { ln(it) }.toDoubleArray()

        // Tail curves with their mixture weights.
        private val TAILS: List<Pair<Curve, Double>> =
            listOf(
                MemoryScheduler.weights[20] to 0.4,
                0.6 to 0.4,
                1.2 to 0.2,
            ).map { (scale, weight) -> Curve.of(scale) to weight }
    }
}
