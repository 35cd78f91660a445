/*
 * Builds a learner model from item info, evidence and sentence answers, then uses it to rank
 * review and sentence candidates and to produce a knowledge report. The companion's build pipeline
 * runs in a fixed order. Evidence becomes time-ordered rows, answers are matched to those rows,
 * and abilities fits per-skill posteriors on the THETA grid. A first sweep with SpeedNodes and a
 * Collector tunes the rates and the speeds, and a second sweep with FactorNodes yields the
 * per-item filters the instance reads. Instance methods mix those filters by each item's factor
 * weights, simulate one success and one failure to price an exercise, and cache their results for
 * the model's fixed `now`.
 */
package one.wabbit.japanese

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random

// Learner knowledge model: ranks review and sentence candidates and builds the knowledge report.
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
    /**
     * The raw arguments of build, kept so that report can rebuild the model once per entry of
     * VARIATIONS with the same data.
     */
    private class Inputs(
        val items: List<ItemInfo>,
        val evidence: List<Evidence>,
        val sentences: List<SentenceEvidence>,
    )

    /**
     * The exercise kinds that value prices. Each one maps to one or two looks at specific skills
     * and signals.
     */
    private enum class Part {
        Dictation,
        Speaking,
        TakeHidden,
        TakeVisible,
    }

    /**
     * A priced exercise: gain and information summed over its looks, and value, the sum of their
     * worth.
     */
    private class Value(
        val gain: Double,
        val information: Double,
        val value: Double,
    )

    /**
     * The model's time in days, on the same scale as start and each filter's last review day, so
     * differences give elapsed days.
     */
    private val today = now / Memory.DAY
    /**
     * One working buffer shared by look and returnDelay. Each Memory.prepare overwrites its r
     * array, so any value read from it must be read before the next prepare or observe.
     */
    private val scratch = Memory.Scratch(curve, params.growthScale)

    /**
     * Scratch arrays that ahead overwrites on every call, with one slot per memory position.
     */
    private val nowRecall = DoubleArray(15)
    private val positions = DoubleArray(15)
    /**
     * ahead at zero elapsed days. look reads the belief right after a simulated observation
     * through it.
     */
    private val fresh = DoubleArray(15).also { ahead(0.0, it) }
    /**
     * Caches keyed by the last-review day. They stay valid because today never changes for a model
     * instance, and items reviewed on the same day share one array.
     */
    private val nowByDay = HashMap<Double, DoubleArray>()
    private val aheadByDay = HashMap<Double, DoubleArray>()

    /** Mean predicted recall over the [Memory.KNOWN_BEFORE] positions, read from [start] to today. */
    private val knownAhead = DoubleArray(15).also { a ->
        ahead(today - start, a)
    }.let { a -> Memory.KNOWN_BEFORE.sumOf { a[it] } / Memory.KNOWN_BEFORE.size }

    /** Per balanced skill: its weight, scaled up where its count-weighted mastery lags the weighted mean. */
    private val balance: Map<Skill, Double> by lazy {
        // Count-weighted mean mastery per balanced skill, over the items that have that skill.
        // Each item's estimate counts in proportion to its count, and an unobserved or missing
        // estimate counts as 0.
        val mastery = BALANCED.mapNotNull { skill ->
            val items = info.values.filter { has(it, skill) }
            val total = items.sumOf { it.count }.toDouble()
            // A skill with no counted items gets no entry, so balanced and worth fall back to its
            // plain weight.
            if (total <= 0.0) {
                null
            } else {
                skill to items.sumOf { it.count * (estimate(Kc(it.item, skill))?.mastered ?: 0.0) } / total
            }
        }.toMap()
        // Weighted mean mastery across the surviving skills. The floor on the denominator keeps an
        // empty map from dividing by zero.
        val weighted = mastery.entries.sumOf { (skill, m) -> weight(skill) * m }
        val mean = weighted / mastery.keys.sumOf { weight(it) }.coerceAtLeast(1e-9)
        // Both sides are floored at 0.02 before the ratio is raised to BALANCE. With BALANCE 1 and
        // mean 0.4, a skill at 0.2 gets twice its weight, one at 0.8 gets half, and one at 0 gets
        // (0.4/0.02) = 20 times.
        mastery.mapValues { (skill, m) ->
            weight(skill) * (max(mean, 0.02) / max(m, 0.02)).pow(BALANCE)
        }
    }

    /**
     * Per item and part cache for value. Filters are fixed after build, so a cached Value never
     * goes stale within one instance.
     */
    private val values = HashMap<Pair<Item, Part>, Value>()
    /**
     * Cache for understanding, filled on first request for each item.
     */
    private val understood = HashMap<Item, Double>()

    /** Recall after [days] at each position, scaled by the tail curves' weighted reading of that position. */
    private fun ahead(days: Double, out: DoubleArray) {
        // First fills nowRecall with the curve's recall at each position after `days`, then fills
        // positions with the redated positions used for the tail weighting.
        curve.recalls(days, nowRecall)
        curve.redated(days, positions)
        // Reference point in log-days: 30 days over the first stability. Each redated position
        // moves x down by ln 2, so one position step halves the time the tail curves see.
        val log = ln(30.0 / Memory.STABILITY[0])
        // Position 0 contributes nothing ahead, whatever its recall now.
        out[0] = 0.0
        for (i in 1 until 15) {
            val x = log - positions[i] * ln(2.0)
            var tail = 0.0
            // The TAILS weights 0.4, 0.4 and 0.2 sum to 1, so tail is a weighted average of the
            // three curves at x.
            for ((tailCurve, weight) in TAILS) {
                tail += weight * tailCurve.at(x)
            }
            out[i] = nowRecall[i] * tail
        }
    }

    /** Recall today for a last review on day [last], cached per day. */
    private fun recallNow(last: Double): DoubleArray = nowByDay.getOrPut(last) {
        DoubleArray(15).also { curve.recalls(today - last, it) }
    }

    /** [ahead] from a last review on day [last] to today, cached per day. */
    private fun recallAhead(last: Double): DoubleArray = aheadByDay.getOrPut(last) {
        DoubleArray(15).also { ahead(today - last, it) }
    }

    /**
     * Read-only views of fitted values that other code reads through the model.
     */
    internal val speechFalse: Double
        get() = rates.speechFalse

    internal val slope: Double
        get() = fit.slope

    internal val marking: Double
        get() = rates.marking

    /**
     * Per-factor prior probability that the kc is known, as the fit gives it for this item.
     */
    private fun prior(kc: Kc, info: ItemInfo): DoubleArray = fit.prior(kc, info)

    /**
     * One item-skill reduced to a single NODE-wide belief, with the day it was last updated and
     * the factor-weighted utility passed to Memory.observe.
     */
    private class Collapsed(
        val b: DoubleArray,
        val last: Double,
        val u: Double,
    )

    /**
     * gain is the expected change in recall ahead, information is in bits, and success is the
     * probability of the success outcome.
     */
    private class Look(val gain: Double, val information: Double, val success: Double)

    /**
     * Returns null when the item is unknown to the model or lacks the skill. Otherwise both recall
     * values are mixtures over factors, weighted by the item's filter weights or by Factor.PRIOR
     * when the item has no filter.
     */
    fun estimate(kc: Kc): ItemEstimate? {
        val info = this.info[kc.item] ?: return null
        if (!has(info, kc.skill)) return null
        val filter = filters[kc.item]
        val kcf = filter?.kcs?.get(kc.skill.ordinal)
        val weights = filter?.weights() ?: Factor.PRIOR

        // This local shadows the model's timestamp property `now` inside estimate.
        var now = 0.0
        if (kcf == null) {
            // never observed: fall back to the prior, decayed by the population curve
            val prior = prior(kc, info)
            for (k in 0 until Factor.SIZE) now += weights[k] * prior[k]
            // For a never-observed kc, the first value is the mixed prior times the population's
            // known-before curve at today - start, and the second is the mixed prior times
            // knownAhead. The observation count is 0.
            return ItemEstimate(kc, info, curve.knownBefore(today - start) * now, now * knownAhead, 0)
        }

        // Both arrays come from the per-day caches, so every kc last reviewed on the same day
        // reuses them.
        val probe = recallNow(kcf.last)
        val future = recallAhead(kcf.last)

        var ahead = 0.0
        for (k in 0 until Factor.SIZE) {
            // each factor owns a 17-wide slice of the belief vector
            now += weights[k] * Memory.recalled(kcf.b, k * Memory.NODE, probe)
            ahead += weights[k] * Memory.recalled(kcf.b, k * Memory.NODE, future)
        }
        return ItemEstimate(kc, info, now, ahead, kcf.observations)
    }

    /** knowledge components with at least one observation */
    val met: Set<Kc>
        get() = filters.values.flatMapTo(HashSet()) { filter ->
            filter.kcs.filterNotNull()
                .filter { it.observations > 0 }
                .map { Kc(filter.info.item, it.skill) }
        }

    /**
     * Bits accumulated by the second sweep for this kc. It is 0 when the kc has no filter.
     */
    private fun information(kc: Kc): Double {
        val kcf = filters[kc.item]?.kcs?.get(kc.skill.ordinal)
        return kcf?.information ?: 0.0
    }

    /** expected ability for `skill` over the factor grid */
    internal fun ability(skill: Skill): Double {
        // Dot product of the fitted posterior over THETA with the grid values, which is the
        // posterior mean ability on that grid.
        var dot = 0.0
        for (k in THETA.indices) dot += fit.ability.getValue(skill)[k] * THETA[k]
        return dot
    }

    /**
     * The share of the kc's last outcome that the sweep credited to recall rather than to a guess
     * or a miss. It is null until the kc has an observation.
     */
    internal fun recalledAtLast(kc: Kc): Double? = filters[kc.item]?.kcs?.get(kc.skill.ordinal)?.let { kcf ->
        if (kcf.observations > 0) kcf.recalled else null
    }

    /** one item-skill's per-factor beliefs mixed into a single belief vector by the item's factor weights */
    private fun collapse(item: Item, skill: Skill): Collapsed {
        // Mixes a kc's per-factor slices into one belief so that look can run a single
        // Memory.observe instead of one per factor.
        val info = this.info.getValue(item)
        val filter = filters[item]
        val weights = filter?.weights() ?: Factor.PRIOR
        val kc = Kc(item, skill)
        // Expected factor utility under the item's weights, passed on as the observe parameter.
        var utility = 0.0
        for (k in 0 until Factor.SIZE) utility += weights[k] * Factor.U[k]
        val belief = DoubleArray(Memory.NODE)
        val kcf = filter?.kcs?.get(skill.ordinal)
        // A never-observed kc starts from a prior belief built from the mixed prior probability,
        // dated at the model's start day.
        if (kcf == null) {
            val prior = prior(kc, info)
            var probability = 0.0
            for (k in 0 until Factor.SIZE) probability += weights[k] * prior[k]
            Memory.prior(belief, 0, probability)
            return Collapsed(belief, start, utility)
        }
        // Entries 0 to 15 are mixed linearly. Entry 16 is mixed as a mean weighted by each slice's
        // entry-15 mass: with weights 0.5/0.5, b15 0.2/0.6 and b16 1/3, laplace is 0.1+0.9=1.0 and
        // belief[16] becomes 1.0/0.4=2.5.
        var laplace = 0.0
        for (k in 0 until Factor.SIZE) {
            val source = k * Memory.NODE
            for (j in 0 until 16) belief[j] += weights[k] * kcf.b[source + j]
            laplace += weights[k] * kcf.b[source + 15] * kcf.b[source + 16]
        }
        // With no entry-15 mass, entry 16 stays 0 and the division is skipped.
        if (belief[15] > 0.0) belief[16] = laplace / belief[15]
        return Collapsed(belief, kcf.last, utility)
    }

    /**
     * Uses the skill-level fitted speed, not the per-kc speed the second sweep used.
     */
    private fun speedOf(kc: Kc): Double = speed.getValue(kc.skill)

    /** expected gain in recall ahead from one observation through `success`/`failure`,
     *  the mutual information between its outcome and recall now, and the chance of success
     */
    private fun look(item: Item, skill: Skill, success: Channel, failure: Channel): Look {
        // Simulates one observation on a copy of the collapsed belief for each outcome. The
        // baseline is recall ahead with no observation, from the cached recallAhead array for the
        // belief's last day.
        val collapsed = collapse(item, skill)
        val baseline = Memory.recalled(collapsed.b, 0, recallAhead(collapsed.last))
        // Fills scratch.r with recall after the days since the last update, so base is the
        // probability of recall right now.
        Memory.prepare(today - collapsed.last, scratch)
        val base = Memory.recalled(collapsed.b, 0, scratch.r)
        var ahead = 0.0
        var information = 0.0
        // Memory.observe returns the outcome's probability. gain weights each updated belief's
        // fresh recall by that probability and subtracts the baseline, and the success probability
        // is stored in `information`, which is returned as Look.success.
        for (hit in 0..1) {
            val updated = collapsed.b.copyOf()
            val channel = if (hit == 0) success else failure
            val alpha = Memory.observe(updated, 0, channel, collapsed.u, speedOf(Kc(item, skill)), scratch)
            if (hit == 0) information = alpha
            ahead += alpha * Memory.recalled(updated, 0, fresh)
        }

        // mutual information between the outcome and whether the item is recalled now
        val miss = success.miss
        val bits = entropy(success.hit * base + (1 - base) * miss) -
            base * entropy(success.hit) - (1 - base) * entropy(miss)
        return Look(ahead - baseline, bits, information)
    }

    /** the skill's share of practice, falling back to its default weight */
    internal fun balanced(skill: Skill): Double = balance[skill] ?: weight(skill)

    /** a look's training value: usefulness times skill balance times (gain + a tenth of the information) */
    private fun worth(item: Item, skill: Skill, look: Look): Double {
        // Example: usefulness 2, balance 0.3, gain 0.05 and information 0.5 give 2·0.3·(0.05 +
        // 0.05) = 0.06.
        val need = info.getValue(item).usefulness
        return need * (balance[skill] ?: weight(skill)) * (look.gain + look.information * INFORMATION_WEIGHT)
    }

    /**
     * Builds a Memory channel for a hypothetical observation with the model's tuned rates. The
     * defaults are rating 0, incorrect and a speaking probability of 0.5.
     */
    private fun channel(
        item: Item,
        skill: Skill,
        signal: Signal,
        rating: Int = 0,
        correct: Boolean = false,
        speaking: Double = 0.5,
    ): Channel =
        Memory.channel(
            skill, signal, rating, correct, rates.marking, info.getValue(item).recognition,
            speechFalse = rates.speechFalse, articulation = rates.articulation, overrate = rates.overrate,
            normalization = rates.normalization, speaking = speaking,
        )

    /**
     * A self-rated check on the primary skill: rating 3 is the success outcome and rating 1 the
     * failure outcome.
     */
    private fun recallCheck(item: Item): Look {
        val skill = primary(item.kind)
        return look(
            item, skill,
            channel(item, skill, Signal.Rated, 3),
            channel(item, skill, Signal.Rated, 1),
        )
    }

    /**
     * Prices one part for one item, memoised in values. The recursive call for non-kanji
     * TakeHidden caches the TakeVisible result under both keys.
     */
    private fun value(item: Item, part: Part): Value {
        val key = item to part
        values[key]?.let {
            return it
        }
        val info = this.info.getValue(item)
        val value = when (part) {
            Part.Speaking -> {
                // An item with no recognition cannot be scored by speech, so speaking parts are
                // worth nothing.
                if (info.recognition <= 0.0) {
                    Value(0.0, 0.0, 0.0)
                } else {
                    val spoken = look(
                        item, Skill.Speaking,
                        channel(item, Skill.Speaking, Signal.SpokenFromMeaning, correct = true),
                        channel(item, Skill.Speaking, Signal.SpokenFromMeaning, correct = false),
                    )
                    Value(spoken.gain, spoken.information, worth(item, Skill.Speaking, spoken))
                }
            }

            // Dictation is a heard look on Listening, plus a written look on Spelling when the
            // item is spelled.
            Part.Dictation -> {
                val heard = look(
                    item, Skill.Listening,
                    channel(item, Skill.Listening, Signal.Heard, correct = true),
                    channel(item, Skill.Listening, Signal.Heard, correct = false),
                )
                if (!info.spelled) {
                    Value(heard.gain, heard.information, worth(item, Skill.Listening, heard))
                } else {
                    // spelling is only attempted once listening succeeds
                    val written = look(
                        item, Skill.Spelling,
                        channel(item, Skill.Spelling, Signal.Written, correct = true),
                        channel(item, Skill.Spelling, Signal.Written, correct = false),
                    )
                    // Spelling terms are scaled by the listening success chance. A heard gain of
                    // 0.1, success 0.6 and written gain 0.05 give 0.1 + 0.6·0.05 = 0.13.
                    Value(
                        heard.gain + heard.success * written.gain,
                        heard.information + heard.success * written.information,
                        worth(item, Skill.Listening, heard) + heard.success * worth(item, Skill.Spelling, written),
                    )
                }
            }

            // Reading a shown word aloud is scored as a Speaking look with the ReadAloud signal.
            Part.TakeVisible -> {
                if (info.recognition <= 0.0) {
                    Value(0.0, 0.0, 0.0)
                } else {
                    val read = look(
                        item, Skill.Speaking,
                        channel(item, Skill.Speaking, Signal.ReadAloud, correct = true),
                        channel(item, Skill.Speaking, Signal.ReadAloud, correct = false),
                    )
                    Value(read.gain, read.information, worth(item, Skill.Speaking, read))
                }
            }

            // A hidden take on a kanji word scores the kanji reading and the spoken result
            // together. A word without kanji falls back to the visible take.
            Part.TakeHidden -> {
                if (info.recognition <= 0.0) {
                    Value(0.0, 0.0, 0.0)
                } else if (!info.kanji) {
                    value(item, Part.TakeVisible)
                } else {
                    // The current speaking knowledge is passed into the KanjiReading channel as
                    // its speaking probability.
                    val speakingNow = estimate(Kc(item, Skill.Speaking))!!.knowNow
                    val readingNow = estimate(Kc(item, Skill.KanjiReading))!!.knowNow
                    // the reading is right if known or guessed
                    val readable = readingNow + (1 - readingNow) * Memory.guess(Skill.KanjiReading)
                    val reading = look(
                        item, Skill.KanjiReading,
                        channel(item, Skill.KanjiReading, Signal.ReadAloud, correct = true, speaking = speakingNow),
                        channel(item, Skill.KanjiReading, Signal.ReadAloud, correct = false, speaking = speakingNow),
                    )
                    // The spoken look uses a Speech model whose success and failure messages
                    // depend on how likely the reading was right, not on a plain channel.
                    val speech = Memory.Speech(info.recognition, rates.speechFalse, rates.normalization)
                    val spoken = look(
                        item, Skill.Speaking,
                        speech.message(rates.articulation, readable, true),
                        speech.message(rates.articulation, readable, false),
                    )
                    // The two looks are added, not chained: both count in full, unlike the
                    // success-scaled spelling term in Dictation.
                    Value(
                        reading.gain + spoken.gain,
                        reading.information + spoken.information,
                        worth(item, Skill.KanjiReading, reading) + worth(item, Skill.Speaking, spoken),
                    )
                }
            }
        }
        // Stored before returning, so later calls for the same item and part skip every look.
        values[key] = value
        return value
    }

    /** summed value of the sentence's words for the given activity */
    private fun sentenceValue(items: List<Item>, activity: Activity): Value {
        // Any activity other than Dictation is priced with the Speaking part, and only word items
        // add to the sums.
        val part = if (activity == Activity.Dictation) Part.Dictation else Part.Speaking
        var gain = 0.0
        var information = 0.0
        var worth = 0.0
        for (item in items) {
            if (item.kind == Item.Kind.Word) {
                val value = value(item, part)
                gain += value.gain
                information += value.information
                worth += value.value
            }
        }
        return Value(gain, information, worth)
    }

    /** probability that `item` is understood now, counting lucky guesses */
    fun understanding(item: Item): Double {
        // Cached per item. Example: knowNow 0.7 and a guess rate of 0.25 give 0.7 + 0.3·0.25 =
        // 0.775, and an item with no estimate gives 0.
        understood[item]?.let { return it }
        val skill = primary(item.kind)
        val estimate = estimate(Kc(item, skill))
        return (if (estimate == null) 0.0 else estimate.knowNow + (1 - estimate.knowNow) * Memory.guess(skill))
            .also { understood[item] = it }
    }

    /** the product of understanding over the known `items` */
    fun readiness(items: List<Item>): Double =
        items.filter { info.containsKey(it) }.distinct().fold(1.0) { product, item -> product * understanding(item) }

    /**
     * Sums take values over distinct word items that are not yet taken and have positive
     * recognition, then divides by TAKE_SECONDS to get worth per second.
     */
    fun takeScore(items: List<Item>, kanjiWords: Set<Item>, taken: Set<Item> = emptySet()): Double {
        var score = 0.0
        for (item in items.distinct()) {
            if (item.kind != Item.Kind.Word || item in taken) continue
            val info = this.info[item]
            if (info == null || info.recognition <= 0.0) continue
            // The hidden part is used only when the caller lists the word among kanjiWords and the
            // item actually has kanji.
            score += value(item, if (item in kanjiWords && info.kanji) Part.TakeHidden else Part.TakeVisible).value
        }
        return score / TAKE_SECONDS
    }

    /**
     * Exposes the gain and information of one take part, through the same cache as takeScore.
     */
    internal fun takeParts(item: Item, hidden: Boolean): Pair<Double, Double> {
        val value = value(item, if (hidden) Part.TakeHidden else Part.TakeVisible)
        return value.gain to value.information
    }

    /**
     * True when the per-second take worth reaches 0.001.
     */
    fun wantsTake(items: List<Item>, kanjiWords: Set<Item>, taken: Set<Item> = emptySet()): Boolean =
        takeScore(items, kanjiWords, taken) >= TAKE_THRESHOLD

    /** milliseconds until the earliest observed item drops below 80% recall, longer after failures */
    fun returnDelay(items: List<Item>, failures: Int): Long {
        // For each distinct item with an observed primary skill, mixes positions 1 to 14 of its
        // factor slices into one belief. Position 0 is left out.
        val belief = DoubleArray(15)
        var soonest = Double.POSITIVE_INFINITY
        var observed = false
        for (item in items.distinct()) {
            val filter = filters[item] ?: continue
            val kcf = filter.kcs[primary(item.kind).ordinal] ?: continue
            // Items never observed on their primary skill do not affect the delay.
            if (kcf.observations == 0) continue
            val weights = filter.weights()
            belief.fill(0.0)
            for (k in 0 until Factor.SIZE) {
                for (j in 1 until 15) belief[j] += weights[k] * kcf.b[k * Memory.NODE + j]
            }
            val sum = belief.sum()
            // Skips beliefs with almost no mass on positions 1 to 14, which would make the
            // normalised recall unstable.
            if (sum < 1e-6) continue

            // Belief-weighted recall after `days`, divided by the total mass so that it is a
            // probability.
            fun recall(days: Double): Double {
                Memory.prepare(days, scratch)
                var recalled = 0.0
                for (j in 1 until 15) recalled += belief[j] * scratch.r[j]
                return recalled / sum
            }

            observed = true
            // An item still at or above 0.8 at the four-day cap sets observed but never lowers
            // soonest.
            if (recall(RETURN_MAX_DAYS) >= RETURN_RECALL) continue
            // bisect on log-time for the point where recall falls to 0.8
            var lo = ln(0.001)
            var hi = ln(RETURN_MAX_DAYS)
            for (step in 0 until 30) {
                val mid = (lo + hi) / 2
                if (recall(exp(mid)) > RETURN_RECALL) lo = mid else hi = mid
            }
            soonest = min(soonest, exp((lo + hi) / 2))
        }

        // No crossing found: 4 days if some item was observed, else 1 day. Then each failure up to
        // 4 doubles the delay before it is clamped to between 1/12 day (2 hours) and 4 days, so
        // soonest 0.5 with 3 failures gives 4 days.
        if (soonest.isInfinite()) {
            soonest = if (observed) RETURN_MAX_DAYS else 1.0
        }
        // days to milliseconds
        return ((soonest * 2.0.pow(failures.coerceIn(0, 4))).coerceIn(RETURN_MIN_DAYS, RETURN_MAX_DAYS) * Memory.DAY).toLong()
    }

    private fun returnDelayRecall(elapsedSeconds: Double, horizon: DoubleArray, model: LearnerModel, elapsed: Double): Double {
        val expected = (1 until 15).sumOf { horizon[it] * model.curve.recall(elapsed, Memory.STABILITY[it - 1]) }
        return expected / elapsedSeconds
    }

    // Scores each sentence by its value divided by the activity's cost, highest first. Sentences
    // understood below 0.25, or with no known items, score zero.
    fun sentenceCandidates(
        sentences: List<SentenceKcs>,
        activity: Activity,
    ): List<SentenceCandidate> {
        // Seconds charged per sentence, dividing its value into a per-second score.
        val horizon = if (activity == Activity.Dictation) DICTATION_SECONDS else SPEAKING_SECONDS
        // Understanding is the product over the sentence's distinct known items. Items at 0.6 and
        // 0.5 give 0.3 and pass the 0.25 bar, while three items at 0.6 give 0.216 and fail.
        val known = sentences.map { sentence ->
            val items = sentence.items.filter { it in info }.distinct()
            val understanding = items.fold(1.0) { acc, item -> acc * understanding(item) }
            // An empty item list folds to 1.0 but is still scored zero.
            if (understanding < READINESS || items.isEmpty()) {
                SentenceCandidate(sentence.id, activity, understanding, 0.0, 0.0, 0.0, horizon)
            } else {
                val value = sentenceValue(items, activity)
                SentenceCandidate(
                    sentence.id, activity, understanding,
                    value.gain,
                    value.information,
                    value.value / horizon,
                    horizon,
                )
            }
        }
        // The sort only orders the candidates. Zero-scored ones stay in the list.
        return known.sortedWith(SentenceCandidateScoreOrder())
    }

    // Eligible, non-deferred items whose primary skill has been observed, ranked by expected worth.
    fun reviewCandidates(
        eligible: Set<Item>,
        deferred: Set<Item> = emptySet(),
        sentences: List<SentenceKcs> = emptyList(),
    ): List<Candidate> = filters.values
        .mapNotNull { filter ->
            val item = filter.info.item
            // Only the primary skill is considered: Reading for words, Grammar otherwise.
            val skill = primary(item.kind)
            val kcState = filter.kcs[skill.ordinal] ?: return@mapNotNull null
            // Skips items never observed on that skill, not eligible, or deferred.
            if (kcState.observations == 0 || item !in eligible || item in deferred) return@mapNotNull null
            val look = recallCheck(item)
            // The estimate exists here because the kc has a filter entry on an item in the model.
            val estimate = estimate(Kc(item, skill))!!
            Candidate(
                estimate,
                look.gain,
                look.information,
                worth(item, skill, look) / RECALL_SECONDS,
            )
        }
        .sortedWith(CandidateScoreOrder())

    // Builds the report; skill intervals span this model and one refit per parameter variation.
    fun report(eligible: Set<Item>, kanji: Boolean, sentences: List<SentenceKcs> = emptyList()): KnowledgeReport {
        // Kanji-only skills join the report only when kanji is on, and Grammar is always added.
        val skills = WORD_SKILLS.filter { kanji || (it != Skill.Handwriting && it != Skill.KanjiReading) } + Skill.Grammar
        // Each variation reruns the whole build pipeline on the stored inputs, so a report costs
        // this model plus one full build per variation.
        val variations = listOf(this) + VARIATIONS.map {
            build(inputs.items, inputs.evidence, inputs.sentences, now, it)
        }
        // One Aggregate per skill per model. Index 0 is this model.
        val samples = variations.map { model -> skills.associateWith { model.aggregate(it) } }
        val tested = skills.map { skill ->
            val (low, high) = interval(samples.map { it.getValue(skill) })
            // The mean is averaged over the models, while the current-knowledge value and the
            // evidence count come only from this model.
            SkillEstimate(
                skill,
                samples.map { it.getValue(skill).mean }.average(),
                low,
                high,
                samples[0].getValue(skill).now,
                evidenceCount[skill] ?: 0,
                (evidenceCount[skill] ?: 0) > 0,
            )
        }

        // Primary-skill estimates for every known item, observed or not.
        val items = info.keys.mapNotNull { item -> estimate(Kc(item, primary(item.kind))) }
        // Every applicable skill of each item that has at least one observation on any skill, for
        // the per-kc list.
        val sentenceItems = filters.values
            .filter { itemFilter -> itemFilter.kcs.any { kcf -> (kcf?.observations ?: 0) > 0 } }
            .flatMap { itemFilter ->
                Companion.skills(itemFilter.info)
                    .filter { kanji || (it != Skill.Handwriting && it != Skill.KanjiReading) }
                    .mapNotNull { estimate(Kc(itemFilter.info.item, it)) }
            }
        // Each model's offset shift is passed along so that inferred skills follow the variation
        // they were drawn from.
        val fluency = fluency(samples, variations.map { it.params.offsetShift }, kanji)

        // At most the 12 highest-scoring reviews at or above REVIEW_THRESHOLD.
        val candidates = reviewCandidates(eligible, sentences = sentences)
            .filter { it.score >= REVIEW_THRESHOLD }
            .take(12)
        val grammarItems = items.filter { it.info.item.kind == Item.Kind.Grammar }
        // Observed word items only, most-observed first.
        val wordItems = items.filter { it.info.item.kind == Item.Kind.Word && it.observations > 0 }
            .sortedByDescending { it.observations }

        return KnowledgeReport(
            tested,
            fluency,
            candidates,
            grammarItems,
            wordItems,
            sentenceItems,
        )
    }

    // Bisects for the level at which the members' averaged CDF reaches the given fraction.
    private fun intervalQuantile(draws: List<Aggregate>, fraction: Double): Double {
        // The averaged CDF rises with the level, so bisection on [-1, 2] finds where it crosses
        // the fraction. 50 halvings leave it well below any shown precision, and the result is
        // clamped to [0, 1].
        var low = -1.0
        var high = 2.0
        repeat(50) {
            val level = (low + high) / 2
            val coverage = draws.sumOf { it.cdf(level) } / draws.size
            if (coverage < fraction) low = level else high = level
        }
        return ((low + high) / 2).coerceIn(0.0, 1.0)
    }

    private fun interval(aggregates: List<Aggregate>): Pair<Double, Double> =
        intervalQuantile(aggregates, 0.1) to intervalQuantile(aggregates, 0.9)

    /**
     * Builds one skill's Aggregate: count-weighted mastery and current knowledge, plus, for each
     * ability grid point, a mean and a standard deviation of mastery across items.
     */
    private fun aggregate(skill: Skill): Aggregate {
        val related = info.values.filter { has(it, skill) }
        val ability = fit.ability.getValue(skill)
        // Weights are count over total, floored at 1 so that a skill with no counts does not
        // divide by zero.
        val total = related.sumOf { it.count }.toDouble().coerceAtLeast(1.0)
        val means = DoubleArray(THETA.size)
        val variances = DoubleArray(THETA.size)
        var mastered = 0.0
        var knowNow = 0.0
        val threshold = knownAhead
        // Items with the same difficulty share the prior curve and its mean.
        val priorCurves = HashMap<Double, Pair<DoubleArray, Double>>()
        for (item in related) {
            val weight = item.count / total
            val state = estimate(Kc(item.item, skill)) ?: continue
            knowNow += weight * state.knowNow
            mastered += weight * state.mastered
            // More accumulated bits pull the draw toward the item's own estimate. With 3 bits the
            // prior-curve term is scaled by 1/(1+3) = 0.25.
            val shrink = 1 / (1 + information(Kc(item.item, skill)))
            val (belief, priorMean) = priorCurves.getOrPut(item.difficulty) {
                // The item's prior known-probability at each grid point. priorMean is its
                // expectation under the skill's fitted posterior.
                val belief = DoubleArray(THETA.size) { PRIOR_KNOWN.at(fit.slope * (THETA[it] - item.difficulty)) }
                val priorMean = belief.indices.sumOf { ability[it] * belief[it] }
                belief to priorMean
            }
            for (i in THETA.indices) {
                // At each grid point, mastery moves by how far that point's prior exceeds the
                // prior mean, scaled by shrink and knownAhead, then is clipped to [0, 1].
                val draw = (state.mastered + shrink * threshold * (belief[i] - priorMean)).coerceIn(0.0, 1.0)
                means[i] += weight * draw
                // Variance adds weight²·p(1−p) per item, as for independent Bernoulli items
                // weighted by count share.
                variances[i] += weight * weight * draw * (1 - draw)
            }
        }
        // The floor keeps the normal CDF in Aggregate.cdf from dividing by zero.
        val sds = DoubleArray(THETA.size) { sqrt(variances[it]).coerceAtLeast(1e-6) }
        return Aggregate(mastered, knowNow, means, sds, ability)
    }

    // Monte Carlo fluency interval: 4000 seeded draws cycling through the variations. Skills
    // without evidence are inferred from the Reading draw plus noise.
    private fun fluency(variations: List<Map<Skill, Aggregate>>, offsetShifts: List<Double>, kanji: Boolean): Interval {
        // A fixed seed makes the fluency interval repeatable for the same inputs.
        val random = Random(7)
        // Skills with a fluency weight that this model aggregated. Handwriting is kept only when
        // kanji is on.
        val levels = FLUENCY_WEIGHTS.keys.filter { (kanji || it != Skill.Handwriting) && variations[0].containsKey(it) }
        val normalizer = levels.sumOf { FLUENCY_WEIGHTS.getValue(it) }
        // Cumulative posterior per variation and skill, for inverse-CDF draws.
        val cells = variations.map { variation ->
            levels.associateWith { level ->
                val posterior = variation.getValue(level).posterior
                // Running sums of the posterior, searched with a uniform draw to pick a grid
                // index.
                val cumulative = DoubleArray(posterior.size)
                var total = 0.0
                for (i in posterior.indices) {
                    total += posterior[i]
                    cumulative[i] = total
                }
                cumulative
            }
        }
        val draws = 4000
        val values = DoubleArray(draws)
        val chosen = IntArray(Skill.entries.size)
        // Draws a theta index from a skill's cumulative posterior.
        fun draw(cell: Map<Skill, DoubleArray>, skill: Skill): Int =
            (cell.getValue(skill).binarySearch(random.nextDouble()).let { if (it < 0) -it - 1 else it })
                .coerceAtMost(THETA.size - 1)
        for (i in 0 until draws) {
            // Draw i uses variation i mod the number of variations, so the 4000 draws are spread
            // evenly over the models.
            val cell = cells[i % variations.size]
            chosen[Skill.Reading.ordinal] = draw(cell, Skill.Reading)
            for (other in listOf(Skill.Listening, Skill.Speaking, Skill.Spelling)) {
                // Skills with evidence are drawn from their own posterior. Others are placed from
                // the Reading draw: Reading at 1.0, Speaking offset 1.0 and shift 0 give 0.0 plus
                // normal noise with sd 1.5, snapped to the nearest grid point.
                chosen[other.ordinal] = if ((evidenceCount[other] ?: 0) > 0) {
                    draw(cell, other)
                } else {
                    nearest(
                        THETA[chosen[Skill.Reading.ordinal]] - OFFSET.getValue(other)
                            - offsetShifts[i % variations.size] + normal(random) * OFFSET_SD,
                    )
                }
            }
            // Handwriting is always inferred, at 1.5 below the Spelling draw plus the same noise.
            chosen[Skill.Handwriting.ordinal] =
                nearest(THETA[chosen[Skill.Spelling.ordinal]] - HANDWRITING_OFFSET + normal(random) * OFFSET_SD)
            var sum = 0.0
            for (level in levels) {
                val aggregate = variations[i % variations.size].getValue(level)
                val k = chosen[level.ordinal]
                // Each skill adds a normal draw around its Aggregate's mean at the chosen grid
                // index.
                sum += FLUENCY_WEIGHTS.getValue(level) * (aggregate.means[k] + aggregate.sds[k] * normal(random))
            }
            // Weighted sum divided by the total weight, then scaled to 0 to 100.
            values[i] = 100 * sum / normalizer
        }
        // After sorting, index 400 and index 3600 are the 10th and 90th percentiles.
        values.sort()
        // The reported mean comes from the aggregates directly, not from the draws.
        val meanFluency = 100 * levels.sumOf { level ->
            FLUENCY_WEIGHTS.getValue(level) * variations.map { it.getValue(level).mean }.average()
        } / normalizer
        return Interval(
            meanFluency,
            values[draws / 10].coerceIn(0.0, 100.0),
            values[draws * 9 / 10].coerceIn(0.0, 100.0),
        )
    }

    /** Standard normal sample (Box–Muller). */
    private fun normal(random: Random): Double {
        // u lies in (0, 1], so ln(u) is finite.
        val u = 1 - random.nextDouble()
        val v = random.nextDouble()
        return sqrt(-2 * ln(u)) * cos(2 * PI * v)
    }

    /**
     * A skill summary: mean mastery, current knowledge, and per-grid-point normal approximations
     * mixed by the ability posterior.
     */
    private class Aggregate(
        val mean: Double,
        val now: Double,
        val means: DoubleArray,
        val sds: DoubleArray,
        val posterior: DoubleArray,
    ) {
        /**
         * A mixture CDF: each grid point's normal CDF at x, weighted by that point's posterior
         * mass.
         */
        fun cdf(x: Double): Double {
            var acc = 0.0
            for (m in THETA.indices) {
                acc += posterior[m] * phi((x - means[m]) / sds[m])
            }
            return acc
        }
    }

    companion object {
        const val BLOCK_SECONDS = 120.0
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

        /**
         * The weights sum to 1.0. weight() also reads them for the skills it covers.
         */
        private val FLUENCY_WEIGHTS =
            mapOf(
                Skill.Speaking to 0.3,
                Skill.Listening to 0.3,
                Skill.Reading to 0.25,
                Skill.Spelling to 0.1,
                Skill.Handwriting to 0.05,
            )

        /** Offset per skill, in ability units. */
        private val OFFSET =
            mapOf(
                Skill.Listening to 0.5,
                Skill.Speaking to 1.0,
                Skill.Spelling to 1.5,
                Skill.KanjiReading to 0.7,
            )

        /**
         * Grid of marking rates with a log prior. The prior weights sum to 1.0.
         */
        internal val MARKING = doubleArrayOf(0.003, 0.03, 0.1, 0.25, 0.45, 0.65, 0.85)
        private val MARKING_LOG_PRIOR =
            doubleArrayOf(0.15, 0.06, 0.09, 0.15, 0.2, 0.2, 0.15).map { ln(it) }.toDoubleArray()

        /** The skills tracked per item kind. */
        private val WORD_SKILLS =
            listOf(
                Skill.Reading,
                Skill.KanjiReading,
                Skill.Listening,
                Skill.Speaking,
                Skill.Spelling,
                Skill.Handwriting,
            )
        /**
         * Grammar items track this single skill.
         */
        private val GRAMMAR_SKILLS = listOf(Skill.Grammar)
        private var BALANCE = 1.0
        /**
         * The skills that balance reweights by mastery.
         */
        private val BALANCED =
            listOf(
                Skill.Reading,
                Skill.Listening,
                Skill.Speaking,
                Skill.Spelling,
                Skill.Grammar,
                Skill.KanjiReading,
            )
        /**
         * Learning on a key skill is passed to each listed skill in sweep, and replayed as prior
         * transfer in abilities.
         */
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

        /**
         * Alternative Params that report rebuilds the model with to build its intervals.
         */
        private val VARIATIONS =
            listOf(
                Params(0.07, 0.0, -1.0, 1.0, -0.15, 6.0, 0.4, 0.1, 2.5, 0.3),
                Params(0.5, 0.2, 1.0, -1.0, 0.15, 1.0, 1.5, -0.1, -0.5, 0.05),
                Params(0.5, 0.2, -1.0, -1.0, -0.15, 4.0, 1.5, 0.1, 0.5, 0.3),
                Params(0.07, 0.0, 1.0, 1.0, 0.15, 1.0, 0.5, -0.1, 0.5, 0.05),
            )

        /**
         * Tabulated logistic from −30 to 30 in steps of 0.01, used instead of calling exp in the
         * inner loops.
         */
        private val SIGMOID = Table.of(-30.0, 30.0, 0.01) { d -> 1 / (exp(-d) + 1) }

        // Prior-weighted mixture of sigmoids shifted by each factor's offset.
        private val PRIOR_KNOWN = Table.of(-30.0, 30.0, 0.05) { d ->
            (0 until Factor.SIZE).sumOf { Factor.PRIOR[it] * SIGMOID.at(Factor.U[it] + d) }
        }

        // Transfer targets per skill; row 0 leaves out kanji reading and handwriting, row 1 keeps all.
        private val TARGETS: Array<Array<List<Skill>>> = Array(2) { i ->
            Array(Skill.entries.size) { s ->
                (TRANSFERS[Skill.entries[s]] ?: emptyList()).filter {
                    // Row 1, for kanji items, keeps every target. Row 0 drops the kanji-only ones.
                    i == 1 || (it != Skill.KanjiReading && it != Skill.Handwriting)
                }
            }
        }

        /**
         * Signals whose repeated takes on one kc merge into a single row.
         */
        private val BURSTS =
            setOf(Signal.Spoken, Signal.Heard, Signal.Written, Signal.ReadAloud, Signal.SpokenFromMeaning)
        /**
         * Reading signals that count as Listening when their presentation was played aloud.
         */
        private val HEARD_MARKS =
            setOf(Signal.Unmarked, Signal.Marked, Signal.MarkedAfterReveal, Signal.LookedUp)
        /**
         * Order matters: a signal's index plus one is its code in abilities.
         */
        internal val MARKED =
            listOf(
                Signal.Unmarked,
                Signal.Marked,
                Signal.GrammarSeen,
                Signal.GrammarUnclear,
                Signal.MarkedAfterReveal,
            )
        /**
         * Order matters: each signal takes two codes after MARKED, one for correct and one for
         * incorrect.
         */
        internal val SPEECH = listOf(Signal.Spoken, Signal.ReadAloud, Signal.SpokenFromMeaning)
        /**
         * A matched row with one of these signals gives its kc the MARKED_UNDERSTOOD status in
         * abilities.
         */
        private val MARKS = setOf(Signal.Marked, Signal.MarkedAfterReveal, Signal.GrammarUnclear)

        /**
         * The leak and catch grids form a 5×4 joint grid in Collector.answer. Each log prior below
         * sums to 1.
         */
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
        /**
         * Candidate discriminations for the ability model, weighed by the reading evidence.
         */
        private val SLOPES = doubleArrayOf(0.7, 1.0, 1.5, 2.2)
        private val SLOPE_LOG_PRIOR =
            doubleArrayOf(0.2, 0.35, 0.3, 0.15).map { ln(it) }.toDoubleArray()
        /**
         * Candidate false rates for speech, shared by the Speaking and KanjiReading fits.
         */
        internal val SPEECH_FALSES = doubleArrayOf(0.15, 0.25, 0.35, 0.45)
        private val SPEECH_LOG_PRIOR =
            doubleArrayOf(0.2, 0.3, 0.3, 0.2).map { ln(it) }.toDoubleArray()

        // Tail curves with their mixture weights.
        private val TAILS: List<Pair<Curve, Double>> =
            listOf(
                MemoryScheduler.weights[20] to 0.4,
                0.6 to 0.4,
                1.2 to 0.2,
            ).map { (scale, weight) -> Curve.of(scale) to weight }

        /** Index of the [THETA] grid point closest to [d]. */
        private fun nearest(d: Double): Int =
            Math.round((d - THETA[0]) / (THETA[1] - THETA[0])).toInt().coerceIn(0, THETA.size - 1)

        /**
         * The per-kc belief axis a sweep runs over. Each node owns a NODE-wide slice of the
         * belief, with its own factor, starting prior and learning offset.
         */
        private interface Nodes {
            fun factor(n: Int): Double

            val logPrior: DoubleArray

            val size: Int

            fun known(fit: Fit, kc: Kc, info: ItemInfo): DoubleArray

            fun offset(n: Int, speed: Double): Double

            fun speed(kc: Kc): Double
        }

        /**
         * Fitted speeds: one per skill, one per kc with that item left out, and the skills whose
         * fit hit the clamp.
         */
        private class Speeds(
            val bySkill: Map<Skill, Double>,
            val perKc: Map<Kc, Double>,
            val atLimit: Set<Skill>,
        )

        /**
         * Words are tracked primarily through Reading, and any other kind through Grammar.
         */
        fun primary(kind: Item.Kind): Skill = if (kind == Item.Kind.Word) Skill.Reading else Skill.Grammar
        fun skills(kind: Item.Kind): List<Skill> = if (kind == Item.Kind.Word) WORD_SKILLS else GRAMMAR_SKILLS

        /** The item kind's skills that apply to this item; kanji-only skills need kanji. */
        fun skills(item: ItemInfo): List<Skill> = skills(item.item.kind).filter { has(item, it) }

        /**
         * A skill applies when the item's kind tracks it and, for KanjiReading and Handwriting,
         * the item has kanji.
         */
        private fun has(item: ItemInfo, skill: Skill) = skill in skills(item.item.kind) &&
            (item.kanji || (skill != Skill.KanjiReading && skill != Skill.Handwriting))

        /**
         * Skills without a fluency weight get 0.15 for KanjiReading and 0.25 for anything else.
         */
        fun weight(skill: Skill): Double = FLUENCY_WEIGHTS[skill]
            ?: if (skill == Skill.KanjiReading) KANJI_READING_WEIGHT else GRAMMAR_WEIGHT

        /**
         * Only word items transfer. The kanji flag picks the row of TARGETS.
         */
        private fun transfers(from: Skill, item: ItemInfo): List<Skill> =
            if (item.item.kind != Item.Kind.Word) emptyList() else TARGETS[if (item.kanji) 1 else 0][from.ordinal]

        /**
         * Public entry point with default Params. report calls the internal overload with each
         * variation.
         */
        fun build(
            items: List<ItemInfo>,
            evidence: List<Evidence>,
            sentences: List<SentenceEvidence>,
            now: Long,
        ): LearnerModel = build(items, evidence, sentences, now, Params())

        /**
         * Steps, in the order each one needs: rows, a time origin, answer matching, the ability
         * fit, a first sweep to tune rates and speeds, then the final sweep.
         */
        internal fun build(
            items: List<ItemInfo>,
            evidence: List<Evidence>,
            sentences: List<SentenceEvidence>,
            now: Long,
            params: Params,
        ): LearnerModel {
            // Keyed by item in input order. A later duplicate replaces an earlier one.
            val info = LinkedHashMap<Item, ItemInfo>(items.size * 2)
            for (item in items) info[item.item] = item
            // Presentations that were played aloud during listening sentences.
            val heard = sentences.filter { it.listening && it.presentation != 0L }.mapTo(HashSet()) { it.presentation }
            val rows = observations(info, evidence, heard)
            // Time-ordered answers, which match relies on when it claims rows first come, first
            // served.
            val answers = sentences.sortedWith(SentenceEvidenceTimeOrder())
            // Rows are already time-sorted, so the first row and the first answer give the
            // earliest event. With neither, the model starts at now.
            val first = listOfNotNull(rows.firstOrNull()?.at, answers.firstOrNull()?.at).minOrNull()
            // Milliseconds to days.
            val start = (first ?: now) / Memory.DAY
            // Each answer's credited kcs are linked to the observation rows they matched.
            val matched = match(info, rows, answers)
            // Population-level fit: ability posteriors, tables, per-kc prior overlay, marking and
            // speech false rates.
            val fit = abilities(info, rows, matched, start, params)
            // The forgetting curve, scaled by the variation's decay factor.
            val curve = Curve.of(MemoryScheduler.weights[20] * params.decayScale)
            // Starting rates. The leak is the prior mean plus the variation's shift, clamped to
            // [0.05, 0.8].
            val rates = Rates(
                fit.marking, fit.speechFalse,
                leak = (params.leakShift + LEAK_PRIOR_MEAN).coerceIn(0.05, 0.8),
                normalization = params.normalization,
            )
            // The first sweep runs on three speed nodes and records evidence for the rate grids.
            // Its filters are used only to fit speeds.
            val collector = Collector()
            val initial = sweep(info, rows, matched, start, fit, rates, params, SpeedNodes, curve, collector)
            // Posterior-mean articulation, overrate, leak and catch, replacing the starting rates.
            val tuned = collector.rates(rates, params)
            // Per-skill and per-kc learning speeds from the three-node log-likelihoods of the
            // first sweep.
            val speeds = speeds(initial, params)
            // The final sweep, with tuned rates and fitted speeds, and no collector.
            val filters = sweep(
                info, rows, matched, start, fit, tuned, params,
                FactorNodes(speeds.perKc, speeds.bySkill), curve, null,
            )
            // Counted after remapping, so kana-only KanjiReading evidence counts under Speaking;
            // the kcs that a sentence answer observed count too.
            val counts = Skill.entries.associateWith { skill -> filters.values.sumOf { it.kcs[skill.ordinal]?.observations ?: 0 } }
            // The instance keeps the final filters and everything it needs to rebuild itself under
            // another Params.
            return LearnerModel(
                info, filters, fit, tuned, counts, speeds.bySkill, speeds.atLimit, start, curve,
                Inputs(items, evidence, sentences), params, now,
            )
        }

        /**
         * Evidence for tracked skills as time-ordered rows. KanjiReading on a kana-only item counts as
         * Speaking, heard Reading counts as Listening, and repeated burst signals on one KC merge into
         * a single row.
         */
        private fun observations(info: Map<Item, ItemInfo>, evidence: List<Evidence>, heard: Set<Long>): List<Obs> {
            // Drops evidence for items not in info and for skills the item's kind does not track.
            val kept = ArrayList<Evidence>(evidence.size)
            for (e in evidence) {
                val item = info[e.kc.item] ?: continue
                if (e.kc.skill !in skills(e.kc.item.kind)) continue
                val skill = if (e.kc.skill == Skill.KanjiReading && !item.kanji) {
                    Skill.Speaking
                } else {
                    // Non-kanji items also drop Handwriting and any other skill has() rejects.
                    if (!has(item, e.kc.skill)) continue
                    if (e.kc.skill == Skill.Reading && e.presentation != 0L &&
                        e.presentation in heard && e.signal in HEARD_MARKS
                    ) Skill.Listening else e.kc.skill
                }
                // Copied only when the skill changed, so untouched evidence keeps its instance.
                kept.add(if (skill != e.kc.skill) e.copy(kc = Kc(e.kc.item, skill)) else e)
            }
            // Time first, then a fixed tie-break on every field, so equal-time evidence always
            // merges and sweeps in the same order.
            kept.sortWith(
                compareBy<Evidence>(
                    { it.at },
                    { it.kc.skill.ordinal },
                    { it.kc.item.kind.ordinal },
                    { it.kc.item.id },
                    { it.signal.ordinal },
                    { it.rating },
                    { it.correct },
                )
            )
            val rows = ArrayList<Obs>(kept.size)
            // The last burst row opened per kc. A non-burst row in between does not close it.
            val open = HashMap<Kc, Obs>()
            for (e in kept) {
                if (e.signal in BURSTS) {
                    val last = open[e.kc]
                    // Same presentation, or within ten minutes when there is none.
                    if (last != null && last.signal == e.signal && last.presentation == e.presentation &&
                        (e.presentation != 0L || e.at - last.at <= BURST_WINDOW)
                    ) {
                        // Merged takes count up, and the row is correct if any take was: a wrong
                        // Heard take then a right one of the same presentation become one row with
                        // takes 2, correct.
                        last.takes++
                        last.correct = last.correct || e.correct
                        continue
                    }
                    val obs = Obs(
                        e.kc, e.at, e.signal, e.rating, e.correct,
                        presentation = e.presentation, aided = e.aided,
                    )
                    open[e.kc] = obs
                    rows.add(obs)
                    continue
                }
                rows.add(
                    Obs(
                        e.kc, e.at, e.signal, e.rating, e.correct,
                        presentation = e.presentation, aided = e.aided,
                    )
                )
            }
            return rows
        }

        /**
         * Row version of the channel, carrying the row's take count and aided flag as well.
         */
        private fun channel(o: Obs, info: ItemInfo, rates: Rates, speaking: Double = 0.5): Channel =
            Memory.channel(
                o.kc.skill, o.signal, o.rating, o.correct, rates.marking, info.recognition, o.takes,
                rates.speechFalse, o.aided, rates.articulation, rates.overrate, rates.normalization, speaking,
            )

        /**
         * Probability of a right answer: recalled, or not recalled and guessed.
         */
        private fun understood(b: DoubleArray, r: DoubleArray, guess: Double): Double {
            val recalled = Memory.recalled(b, 0, r)
            return recalled + (1 - recalled) * guess
        }

        /**
         * An answer together with its credited KCs, the matched observation row for each of them
         * (-1 where none matched) and the earliest time among the answer and its matched rows.
         */
        internal class Answer(
            val sentence: SentenceEvidence,
            /** The knowledge components the answer covers. */
            val kcs: List<Kc>,
            /** Index of the observed row behind each kc, or a negative value where there is none. */
            val rows: IntArray,
            val at: Long,
        )

        /** One exposure of a kc: its time, its observed row if any, and the evidence weights for and against understanding. */
        internal class Exposure(
            val kc: Kc,
            val at: Long,
            val row: Obs?,
            val ifUnderstood: Double,
            val ifNot: Double,
            val aided: Boolean,
        )

        /**
         * Reduces each item's first exposures per skill to shared Groups, fits the discrimination,
         * the marking rate and the speech false rate over their grids, and derives per-skill
         * posteriors on THETA and a per-kc prior overlay. Everything here uses neutral rates, not
         * the tuned ones.
         */
        private fun abilities(
            info: Map<Item, ItemInfo>,
            rows: List<Obs>,
            answers: List<Answer>,
            start: Double,
            params: Params,
        ): Fit {
          val work = Memory.Scratch()
          val known = DoubleArray(Memory.NODE)
          val unknown = DoubleArray(Memory.NODE)
          /**
           * Default rates are used for channels throughout the ability fit.
           */
          val neutral = Rates()
          // Leak floor for sentence answers.
          val floor = (params.leakShift + LEAK_PRIOR_MEAN).coerceIn(0.05, 0.8)
          /**
           * Only first-time answers with credited kcs estimate how often sentences are composed
           * from understood words.
           */
          val fresh = answers.filter { !it.sentence.returning && it.kcs.isNotEmpty() }
          // Understood rate of fresh answers, rescaled above the floor and spread over the average number of kcs per answer.
          val compose = if (fresh.isEmpty()) 0.9 else {
            val rate = (fresh.count { it.sentence.understood } / fresh.size.toDouble() - floor) / (0.9 - floor)
            rate.coerceIn(0.05, 0.98)
              .pow(1.0 / (fresh.sumOf { it.kcs.size } / fresh.size.toDouble()).coerceAtLeast(1.0))
          }
          /**
           * One weight per row. Answers overwrite the weight of rows they matched.
           */
          val weight = DoubleArray(rows.size) { 1.0 } // rows not covered by an answer keep weight 1
          // Exposures of answered kcs that no observed row covers.
          val borrowed = ArrayList<Exposure>()
          /**
           * Turns each answer into a likelihood ratio per credited kc.
           */
          for (answer in answers) {
            val sentence = answer.sentence
            val withKc = answer.rows
            // Rates for a copy of the sentence with its corrected flag cleared, under the leak floor.
            val (hits, missed) = answerRates(
                sentence.copy(corrected = false),
                neutral.copy(leak = floor, catch = 0.0))
            // A kc whose matched row was a mark counts as understood with probability 0.1, and
            // every other kc at the composed rate.
            val status = DoubleArray(answer.kcs.size) { if (withKc[it] >= 0 && rows[withKc[it]].signal in MARKS) MARKED_UNDERSTOOD else compose }
            val product = status.fold(1.0) { e, s -> e * s }
            for ((k, kc) in answer.kcs.withIndex()) {
              // The answer follows hits only if the other kcs are understood. The weight is odds
              // over missed, rounded to a step of 0.2 in log space: hits 0.8, missed 0.2 and
              // others 0.5 give odds 0.5, ratio 2.5, 5·ln 2.5 ≈ 4.58 → 5, so w = e ≈ 2.72.
              val odds = missed + (hits - missed) * product / status[k]
              // Weight quantised to steps of 0.2 in log space.
              val w = exp(Math.round(5 * ln(odds / missed)) / 5.0)
              // A matched row carries the weight itself. An unmatched kc becomes a standalone
              // exposure at the sentence's time.
              when {
                withKc[k] >= 0 -> {
                  weight[withKc[k]] = w
                }
                else -> borrowed.add(Exposure(kc, sentence.at, null, w, 1.0, sentence.aided))
              }
            }
          }
          /**
           * Rows keep their time order inside each item's list.
           */
          val byItem = LinkedHashMap<Item, MutableList<Exposure>>()
          rows.forEachIndexed { i, r ->
            byItem.getOrPut(r.kc.item) { ArrayList() }
              .add(Exposure(r.kc, r.at, r, weight[i], 1.0, r.aided))
          }
          borrowed.forEach { e -> byItem.getOrPut(e.kc.item) { ArrayList() }.add(e) }
          /**
           * Groups keyed by a packed integer of their quantised features, so that equal exposures
           * are scored once with a count.
           */
          val groups = LinkedHashMap<Long, Group>()
          for ((item, observed) in byItem) {
            // Borrowed exposures are appended after the observed ones, so such lists are sorted by time.
            val walk = if (observed.any { it.row == null }) observed.sortedWith(ExposureTimeOrder()) else observed
            // The outer item is not in scope here, so the item's info is looked up again by the
            // loop key.
            val i = info.getValue(item)
            // Skills already seen in this item's walk. Only each skill's first exposure forms a
            // group.
            val seen = HashSet<Skill>()
            // 1 when the item's first reading exposure was marked, or rated 1 or lower.
            val readingMarked = walk.firstOrNull { it.kc.skill == Skill.Reading }?.row?.let {
              // For example, a first Reading exposure rated 1 marks the item, so its other skills'
              // first exposures go to groups flagged unknown.
              if (it.signal == Signal.Marked || it.signal == Signal.MarkedAfterReveal || (it.signal == Signal.Rated && it.rating <= 1)) 1 else 0
            } ?: 0
            // Only the first exposure of each skill counts, and only near the start of the item's history.
            walk.forEachIndexed { p, e ->
              if (!seen.add(e.kc.skill)) return@forEachIndexed
              // The primary skill counts only within the item's first two exposures, and the other
              // skills within the first four.
              if (p > if (e.kc.skill == primary(item.kind)) 1 else 3) return@forEachIndexed
              // Two beliefs, one from probability 1 and one from 0, receive the same transfer and
              // decay, giving the known and unknown branches.
              Memory.prior(known, 0, 1.0)
              Memory.prior(unknown, 0, 0.0)
              // Replay transfer from earlier exposures of skills that feed this one.
              var now = start
              // Replays transfer from each earlier exposure whose skill feeds this one, aging both
              // beliefs to that exposure's day first.
              for (prior in walk.subList(0, p)) {
                if (e.kc.skill in transfers(prior.kc.skill, i)) {
                  val at = prior.at / Memory.DAY
                  Memory.age(at - now, work)
                  // An exposure with no row, borrowed from an answer, transfers at EXPOSURE_LEARN
                  // instead of its channel's learn rate.
                  val rate = params.transfer * (prior.row?.let { channel(it, i, neutral).learn } ?: EXPOSURE_LEARN)
                  Memory.transfer(known, 0, rate, params.transferGrowth, work)
                  Memory.transfer(unknown, 0, rate, params.transferGrowth, work)
                  // `now` only moves forward, so an out-of-order earlier exposure cannot rewind
                  // the aging clock.
                  now = max(now, at)
                }
              }
              // Recall at this exposure after the time since the last transfer, or since the start
              // day.
              work.curve.recalls((e.at / Memory.DAY) - now, work.r)
              val guess = Memory.guess(e.kc.skill, e.aided)
              val row = e.row

              // 0 for no marking signal, then the marked signals, then the single-take speech signals by correctness.
              val code = when {
                // Example codes: none is 0, MARKED signals are 1 to 5, and single-take speech
                // signals are 6 to 11 (Spoken correct 6 and incorrect 7, ReadAloud 8/9,
                // SpokenFromMeaning 10/11).
                row == null -> 0
                row.signal in MARKED -> MARKED.indexOf(row.signal) + 1
                row.signal in SPEECH && row.takes == 1 -> MARKED.size + 1 + SPEECH.indexOf(row.signal) * 2 + if (row.correct) 0 else 1
                else -> 0
              }
              // Coded exposures store plain right-answer probabilities for the known and unknown
              // beliefs. Uncoded ones store the outcome's probability through the row's channel,
              // with the answer weights applied.
              val (hits, misses) =
                if (code != 0) understood(known, work.r, guess) to understood(unknown, work.r, guess)
                else {
                  val c = row?.let { channel(it, i, neutral) }
                  val recalled = understood(known, work.r, guess = c?.guess ?: guess)
                  val otherScore = understood(unknown, work.r, c?.guess ?: guess)
                  // Borrowed exposures have no channel, so hit and false alarm reduce to the
                  // answer's evidence weights.
                  val hit = (c?.hit ?: 1.0) * e.ifUnderstood
                  val miss = (c?.fa ?: 1.0) * e.ifNot
                  (recalled * hit + (1 - recalled) * miss) to (hit * otherScore + (1 - otherScore) * miss)
                }

              val unknownItem = readingMarked != 0 && e.kc.skill != Skill.Reading
              // Uncoded exposures keep 1.0. Coded ones keep their answer weight, which enters the
              // group key.
              val understood = if (code == 0) 1.0 else e.ifUnderstood
              // Exposures sharing skill, code, quantised difficulty, evidence weights, recognition and flip share a group.
              val grade = e.kc.skill.ordinal * 16L + code
              // Difficulty is rounded to 0.05 and offset by 2000 into 4001 slots, covering
              // difficulties from −100 to 100.
              val quantDifficulty = grade * 4001 + Math.round(i.difficulty * 20) + 2000
              // hits and misses are rounded to 1/200 each, in 201 slots.
              val quantBoth = (quantDifficulty * 201L + Math.round(hits * 200)) * 201L + Math.round(misses * 200)
              // Recognition is rounded to 0.01, and ln(understood) to steps of 0.2 with an offset
              // of 50.
              val quantRecog = (quantBoth * 101L + Math.round(i.recognition * 100)) * 101L + Math.round(5 * ln(understood)) + 50
              // The lowest bit separates exposures of items flagged unknown.
              val key = (quantRecog * 2) + (if (unknownItem) 1L else 0)
              // A group keeps the unrounded values of its first member. Later members only add to
              // n and kcs.
              val group = groups.getOrPut(key) { Group(e.kc.skill, i.difficulty, code, hits, misses, i.recognition, unknownItem, understood, 1.0) }
              group.n++; group.kcs.add(e.kc)
            }
          }
          val bySkill = groups.values.groupBy { it.skill }
          /**
           * Unnormalised Gaussian log priors with sd 3 around 0. The missing constant cancels
           * wherever they are normalised or compared across the same grid.
           */
          val base = gaussian(0.0, 3.0)
          val grammarBase = gaussian(0.0, 3.0)
          // Posterior over the slope grid from the reading evidence, on every other ability point.
          val logPosterior = SLOPES.indices.map { k ->
            val items = logLikelihood(bySkill, Skill.Reading, MARKING.size, SLOPES[k], 2)
            // Each slope's log posterior sums over the marking grid and over every other grid
            // point, 33 of the 65, to save time.
            SLOPE_LOG_PRIOR[k] + logSum(DoubleArray(MARKING.size) { ti -> MARKING_LOG_PRIOR[ti] + logSum(DoubleArray((THETA.size + 1) / 2) { base[it * 2] + items[ti][it * 2] }) })
          }
          /**
           * Posterior over SLOPES, summing to 1.
           */
          val weighting = normalise(logPosterior.toDoubleArray())
          // The slope is the posterior's geometric mean.
          val best = SLOPES.indices.sumOf { weighting[it] * ln(SLOPES[it]) }.let { exp(it) }
          /**
           * Reading and grammar log-likelihoods on the full grid at the chosen slope.
           */
          val reading = logLikelihood(bySkill, Skill.Reading, MARKING.size, best)
          val grammar = logLikelihood(bySkill, Skill.Grammar, MARKING.size, best)
          // Marking rate posterior from reading and grammar evidence, with a tilt on its log-odds.
          val markingLog = DoubleArray(MARKING.size) { mi ->
            MARKING_LOG_PRIOR[mi] + params.markingTilt * ln(MARKING[mi] / (1 - MARKING[mi])) + logSum(DoubleArray(THETA.size) { base[it] + reading[mi][it] }) + logSum(DoubleArray(THETA.size) { grammarBase[it] + grammar[mi][it] })
          }
          /**
           * Marking posterior from both reading and grammar evidence, each marginalised over
           * ability.
           */
          val markingPosterior = normalise(markingLog)
          /**
           * The marking rate is the posterior mean.
           */
          val marking = MARKING.indices.sumOf { markingPosterior[it] * MARKING[it] }
          val posteriors = LinkedHashMap<Skill, DoubleArray>()
          /**
           * Averages the ability posteriors conditioned on each marking value, weighted by that
           * value's posterior.
           */
          posteriors[Skill.Reading] = mixed(base, reading, markingPosterior)
          posteriors[Skill.Grammar] = mixed(grammarBase, grammar, markingPosterior)

          /**
           * Speaking, KanjiReading, Listening and Spelling priors are all placed from this mean
           * and variance.
           */
          val (readingMean, readingVar) = moments(posteriors.getValue(Skill.Reading))
          // Speaking and kanji reading start from priors placed below reading ability.
          val spoken = logLikelihood(bySkill, Skill.Speaking, SPEECH_FALSES.size, best)
          /**
           * The prior sits the skill's OFFSET plus the variation's shift below reading, with
           * variance widened by 2.25.
           */
          val spokenPrior = priorBelow(readingMean, params, readingVar, Skill.Speaking)
          val kanjiPrior = priorBelow(readingMean, params, readingVar, Skill.KanjiReading)
          val kanji = logLikelihood(bySkill, Skill.KanjiReading, SPEECH_FALSES.size, best)
          /**
           * One speech false rate is fitted jointly from the Speaking and KanjiReading evidence.
           */
          val speechPosterior = normalise(DoubleArray(SPEECH_FALSES.size) { si ->
            SPEECH_LOG_PRIOR[si] + logSum(DoubleArray(THETA.size) { spokenPrior[it] + spoken[si][it] }) + logSum(DoubleArray(THETA.size) { kanjiPrior[it] + kanji[si][it] })
          })
          /**
           * Posterior mean plus the variation's shift, clamped to [0.05, 0.6].
           */
          val speechFalse = (SPEECH_FALSES.indices.sumOf { speechPosterior[it] * SPEECH_FALSES[it] } + params.speechShift).coerceIn(0.05, 0.6)
          val speakingPosterior = mixed(spokenPrior, spoken, speechPosterior)
          val kanjiPosterior = mixed(kanjiPrior, kanji, speechPosterior)

          posteriors[Skill.Speaking] = speakingPosterior
          posteriors[Skill.KanjiReading] = kanjiPosterior
          /**
           * For each group, a (known, unknown) probability pair from Group.at at the fitted rates,
           * read by likelihood.
           */
          val rates = LinkedHashMap<Group, Pair<Double, Double>>()
          groups.values.forEach { rates[it] = it.at(marking, speechFalse) }

          /**
           * Covers the remaining OFFSET skills, Listening and Spelling. Reading at mean 1.0 gives
           * Listening a prior centred at 0.5 before any shift.
           */
          for (skill in OFFSET.keys - Skill.Speaking - Skill.KanjiReading) {
            posteriors[skill] = posterior(bySkill, rates, best, skill, priorBelow(readingMean, params, readingVar, skill))
          }
          // Handwriting's prior sits 1.5 below spelling, with its variance widened.
          val (spellMean, spellVar) = moments(posteriors.getValue(Skill.Spelling))
          /**
           * Handwriting has no OFFSET entry, so its prior is built from the fitted Spelling
           * posterior.
           */
          posteriors[Skill.Handwriting] = posterior(bySkill, rates, best, Skill.Handwriting, gaussian(spellMean - HANDWRITING_OFFSET, sqrt(spellVar + 2.25)))

          val tables = posteriors.mapValues { (_, post) ->
            Table.of(-40.0, 40.0, 0.05) { a -> THETA.indices.sumOf { post[it] * SIGMOID.at(THETA[it] * best + a) } }
          }
          /**
           * Per-kc known probability for each factor, used by the fit's prior for the kcs that
           * formed groups.
           */
          val overlay = HashMap<Kc, DoubleArray>()
          for (group in groups.values) {
            // Every kc in an unknown group gets 0.02 for every factor.
            if (group.unknown) { group.kcs.forEach { overlay[it] = DoubleArray(Factor.SIZE) { 0.02 } }; continue } // unknown groups get a flat low rate per outcome
            val skillPosterior = posteriors.getValue(group.skill)
            // Divides one copy of the group's own likelihood out of the skill posterior before
            // averaging.
            val lik = DoubleArray(THETA.size) { skillPosterior[it] / likelihood(rates, best, group, it) }
            val total = lik.sum()
            // For each factor, the average of its shifted logistic over that adjusted posterior,
            // normalised by the posterior's total.
            val met = DoubleArray(Factor.SIZE) { f -> THETA.indices.sumOf { lik[it] * SIGMOID.at(best * (THETA[it] - group.b) + Factor.U[f]) } / total }
            group.kcs.forEach { overlay[it] = met }
          }
          /**
           * Everything the sweeps and the instance read from the population fit.
           */
          return Fit(posteriors, tables, overlay, marking, speechFalse, best)
        }

        /**
         * Log-likelihood of every ability grid point (every [step]-th one) for each of [randomRows]
         * nuisance rows, summed over the skill's groups.
         */
        private fun logLikelihood(
            groups: Map<Skill, List<Group>>, skill: Skill, randomRows: Int, discrimination: Double,
            step: Int = 1,
        ): Array<DoubleArray> {
            // One log-likelihood row per nuisance value: marking rates for Reading and Grammar,
            // speech false rates for Speaking and KanjiReading.
            val logNuisance = Array(randomRows) { DoubleArray(THETA.size) }
            // Grid points skipped by step stay 0 and must not be read as likelihoods.
            for (group in groups[skill] ?: emptyList()) for (ability in THETA.indices step step) {
                // An unknown group's likelihood does not depend on ability.
                val probability = if (group.unknown) 0.0
                    else PRIOR_KNOWN.at((THETA[ability] - group.b) * discrimination)
                for (row in 0 until randomRows) {
                    // A group with a single nuisance entry uses it for every row.
                    val part = group.byNuisance[if (group.byNuisance.size == 1) 0 else row]
                    val knownPart = part.first
                    val unknownPart = part.second
                    // Each member of the group contributes the same log term, so it is multiplied
                    // by n.
                    logNuisance[row][ability] += group.n * ln(
                        unknownPart + (knownPart - unknownPart) * probability)
                }
            }
            return logNuisance
        }

        /**
         * Log of the sum of exponentials. Subtracting the peak keeps exp from overflowing: values
         * 1000 and 1000 give 1000 + ln 2.
         */
        private fun logSum(values: DoubleArray): Double {
            val peak = values.max()
            var sum = 0.0
            for (value in values) sum += exp(value - peak)
            return peak + ln(sum)
        }

        /**
         * Turns log weights into probabilities that sum to 1.
         */
        private fun normalise(logValues: DoubleArray): DoubleArray {
            val total = logSum(logValues)
            return DoubleArray(logValues.size) { exp(logValues[it] - total) }
        }

        /** Average exact PMFs under nuisance states; this evaluates the integral, not log-mean likelihood. */
        private fun mixed(logReal: DoubleArray, logNuisance: Array<DoubleArray>, weight: DoubleArray) = DoubleArray(THETA.size).apply {
            // Each nuisance row is normalised on its own before weighting, so the result is a
            // mixture of conditional posteriors and itself sums to 1.
            for (row in logNuisance.indices) {
                val posterior = normalise(DoubleArray(THETA.size) { logReal[it] + logNuisance[row][it] })
                for (ability in THETA.indices) this[ability] += weight[row] * posterior[ability]
            }
        }

        /** Mean and variance of a PMF over [THETA]. */
        private fun moments(values: DoubleArray): Pair<Double, Double> {
            // Both are taken over the THETA grid and assume values sum to 1.
            val mean = THETA.indices.sumOf { values[it] * THETA[it] }
            val variance = THETA.indices.sumOf { values[it] * (THETA[it] - mean).pow(2) }
            return mean to variance
        }

        /** Gaussian log-prior centred below [position] by the skill's offset and the shift in [params]. */
        private fun priorBelow(position: Double, params: Params, variance: Double, skill: Skill) =
            gaussian(position - OFFSET.getValue(skill) - params.offsetShift, sqrt(variance + 2.25))

        /**
         * Unnormalised Gaussian log density on THETA.
         */
        private fun gaussian(position: Double, sd: Double) = DoubleArray(THETA.size) {
            -(THETA[it] - position).pow(2) / (2.0 * sd * sd)
        }

        /**
         * One exposure's probability at a grid point: between the unknown and the known rate by
         * the prior known probability.
         */
        private fun likelihood(skillProfiles: Map<Group, Pair<Double, Double>>, discrimination: Double, group: Group, ability: Int): Double {
            val (knownPart, unknownPart) = skillProfiles.getValue(group)
            // An unknown group always takes its unknown rate.
            if (group.unknown) return unknownPart
            return unknownPart + (knownPart - unknownPart) * PRIOR_KNOWN.at(discrimination * (THETA[ability] - group.b))
        }

        /**
         * Prior plus n times the log-likelihood of every group for the skill, normalised over the
         * grid.
         */
        private fun posterior(skillGroups: Map<Skill, List<Group>>, skillProfiles: Map<Group, Pair<Double, Double>>, discrimination: Double, skill: Skill, priorLog: DoubleArray) = DoubleArray(THETA.size) { ability ->
            priorLog[ability] + (skillGroups[skill] ?: emptyList()).sumOf { it.n * ln(likelihood(skillProfiles, discrimination, it, ability)) }
        }.let(::normalise)

        /** Answer probabilities as (rate when the item is known, rate when it is unknown). */
        private fun answerRates(evidence: SentenceEvidence, rates: Rates, leak: Double = rates.leak, catch: Double = rates.catch): Pair<Double, Double> {
            // A returning sentence raises the leak.
            val gammaLeak = if (evidence.returning) 1.0 - (1.0 - leak) * 0.60 else leak
            // A returning sentence raises the leak: leak 0.3 becomes 1 − 0.7·0.6 = 0.58. A
            // corrected answer is checked first, then an understood one, and anything else takes
            // the final pair.
            if (evidence.corrected) return 0.027 to gammaLeak * catch
            if (evidence.understood) return 0.873 to gammaLeak * (1 - catch)
            return 0.1 to (1 - gammaLeak)
        }

        /**
         * Links each answer's credited kcs to observation rows. Presented answers match rows of
         * the same presentation, and unpresented ones match the nearest row within MATCH_WINDOW.
         */
        private fun match(info: Map<Item, ItemInfo>, rows: List<Obs>, answers: List<SentenceEvidence>): List<Answer> {
            // Row indices per kc. The name covers rows without a presentation, plus presented rows
            // when some answer is unpresented.
            val byPresentation = HashMap<Kc, ArrayList<Int>>()
            // Row indices per presentation id, in row order.
            val byIdentity = HashMap<Long, ArrayList<Int>>()
            for ((i, row) in rows.withIndex()) if (row.presentation != 0L)
                byIdentity.getOrPut(row.presentation) { ArrayList(8) }.add(i)
            else byPresentation.getOrPut(row.kc) { ArrayList() }.add(i)
            // Presented rows join the per-kc lists only when some answer needs time matching.
            val unpresentedAnswers = answers.any { it.presentation == 0L }
            // Answers without a presentation may also match presented rows, by KC and time.
            if (unpresentedAnswers) for ((i, row) in rows.withIndex()) if (row.presentation != 0L)
                byPresentation.getOrPut(row.kc) { ArrayList() }.add(i)
            // Rows are time-sorted, so sorting indices restores time order after the appended
            // rows, which the binary search needs.
            for (column in byPresentation.values) column.sort()
            // Each row is claimed by at most one answer. Answers claim rows in the time order
            // given.
            val answeredRows = BooleanArray(rows.size)
            return answers.map { answer ->
                val credits = answer.kcs.mapNotNull { kc ->
                    info[kc.item]?.takeIf { item -> has(item, kc.skill) }?.let { item ->
                        // On a listening answer to a presented sentence, Reading credit counts as Listening.
                        if (!answer.listening || answer.presentation == 0L || kc.skill != Skill.Reading) kc else Kc(kc.item, Skill.Listening)
                    }
                }.distinct()
                // One matched row index per credited kc, or −1.
                val scored = IntArray(credits.size) { i ->
                    if (answer.presentation != 0L) {
                        // A presented answer matches the first unanswered row of the same presentation and KC.
                        val same = byIdentity[answer.presentation]?.firstOrNull { !answeredRows[it] && rows[it].kc == credits[i] }
                        // Claims the row so that a later answer of the same presentation moves to
                        // the next one.
                        if (same != null) answeredRows[same] = true
                        same ?: -1
                    } else {
                        // Unpresented answer: searches this kc's time-ordered rows near the
                        // answer's time.
                        val column = byPresentation[credits[i]]
                        if (column == null) -1 else {
                            // Binary search for the first row no earlier than 30 minutes before the answer.
                            var low = 0
                            var high = column.size
                            while (low < high) {
                                val mid = (low + high) / 2
                                // Finds the first row no earlier than 30 minutes before the
                                // answer.
                                if (rows[column[mid]].at < answer.at - MATCH_WINDOW) low = mid + 1 else high = mid
                            }
                            // Nearest unanswered row within 30 minutes of the answer.
                            var row = -1; var distance = MATCH_WINDOW + 1
                            // Stops past 30 minutes after the answer. The strict comparison keeps
                            // the earlier row when two are equally near.
                            for (position in low until column.size) {
                                val index = column[position]
                                if (rows[index].at > answer.at + MATCH_WINDOW) break
                                val gap = abs(rows[index].at - answer.at)
                                if (!answeredRows[index] && gap < distance) { row = index; distance = gap }
                            }
                            if (row >= 0) answeredRows[row] = true
                            row
                        }
                    }
                }
                // The answer's time moves earlier to its earliest matched row, so the sweep sees
                // it no later than its evidence.
                val earliest = scored.filter { it >= 0 }.minOfOrNull { rows[it].at }
                Answer(answer, credits, scored, earliest?.let { minOf(it, answer.at) } ?: answer.at)
            }
        }

        /**
         * Fits learning speeds from the three-node log-likelihoods of the first sweep, per skill
         * and per kc.
         */
        private fun speeds(filters: Map<Item, ItemFilter>, params: Params): Speeds {
            // Three totals per skill, one per speed node, summed over items.
            val totals = Skill.entries.associateWith { DoubleArray(3) }
            for (filter in filters.values) for (skill in Skill.entries) {
                val counts = filter.bySkill[skill.ordinal] ?: continue
                for (i in 0 until 3) totals.getValue(skill)[i] += counts[i]
            }
            val fitted = fittedSpeeds(totals)
            // Per-skill speeds include the variation's shift and are clamped to ±2.5.
            val bySkill = fitted.mapValues { (it.value + params.speedShift).coerceIn(-SPEED_LIMIT, SPEED_LIMIT) }
            // Skills whose fitted speed reached the clamp.
            val atLimit = fitted.filter { abs(it.value) >= SPEED_LIMIT }.keys
            // Parabola summaries per skill, from speedParts.
            val parts = Skill.entries.associateWith { speedParts(totals.getValue(it)) }
            // The +1 in the denominator shrinks the pooled speed toward 0 when weights are small.
            val weight = parts.values.sumOf { it[2] } + 1.0
            val weighted = parts.values.sumOf { it[3] }
            val perKc = HashMap<Kc, Double>()
            val rest = DoubleArray(3)
            for (filter in filters.values) for (skill in Skill.entries) {
                val own = filter.bySkill[skill.ordinal] ?: continue
                val total = totals.getValue(skill)
                // Totals of the skill without this item.
                for (i in 0 until 3) rest[i] = total[i] - own[i]
                // Leave-one-out: the skill's totals without this item, so its own evidence does
                // not set its speed.
                val restParts = speedParts(rest)
                val skillParts = parts.getValue(skill)
                // Pooled speed over all skills with this skill's share taken from the rest only.
                val pooled = (weighted - skillParts[3] + restParts[3]) / (weight - skillParts[2] + restParts[2])
                // restParts[0] is half the curvature, so precision equals the curvature.
                val count = restParts[0]
                val precision = 2 * count
                // This reduces to (slope + pooled)/(curvature + 1): slope 3, curvature 2 and
                // pooled 0 give 1.0, and with no curvature the speed is the pooled one.
                val speed = ((if (count > 0.0) restParts[1] / precision else 0.0) * precision + 1.0 * pooled) / (precision + 1.0)
                perKc[Kc(filter.info.item, skill)] = (speed + params.speedShift).coerceIn(-SPEED_LIMIT, SPEED_LIMIT)
            }
            return Speeds(bySkill, perKc, atLimit)
        }

        /** Binary entropy of [p] in bits; 0 at certainty. */
        private fun entropy(p: Double): Double =
            if (p <= 0.0 || p >= 1.0) 0.0 else -(p * ln(p) + (1 - p) * ln(1 - p)) / ln(2.0)

        /** Standard normal CDF (Abramowitz and Stegun 26.2.17, error below 1e-7). */
        private fun phi(x: Double): Double {
            // t and the polynomial in t approximate the upper tail for |x|. The symmetry φ(−x) = 1
            // − φ(x) gives the other side.
            val t = 1 / (1 + 0.2316419 * abs(x))
            val tail = exp(-x * x / 2) / sqrt(2 * PI) *
                t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))))
            return if (x >= 0) 1 - tail else tail
        }

        /** Speeds [SPEED_STEP] apart: node n learns at the given speed plus (n - 1) steps. Used by the first sweep. */
        private object SpeedNodes : Nodes {
            /**
             * Speed nodes all share factor 0.
             */
            override fun factor(n: Int): Double = 0.0

            /**
             * Equal log weights for all three nodes.
             */
            override val logPrior = DoubleArray(3)

            /**
             * Three nodes, matching the three points speedParts reads.
             */
            override val size = 3

            /** Every node starts from the item's prior, mixed over the factors. */
            override fun known(fit: Fit, kc: Kc, info: ItemInfo): DoubleArray {
                // The factor priors are averaged with Factor.PRIOR, and every node starts from
                // that average.
                val prior = fit.prior(kc, info)
                val mixed = (0 until Factor.SIZE).sumOf { Factor.PRIOR[it] * prior[it] }
                return DoubleArray(size) { mixed }
            }

            /**
             * Since speed() returns 0, the nodes learn at −1, 0 and +1 steps. speedParts reads
             * them as −step, centre and +step.
             */
            override fun offset(n: Int, speed: Double): Double = speed + (n - 1) * SPEED_STEP

            override fun speed(kc: Kc): Double = 0.0
        }

        /** The [Factor] grid, each kc learning at its fitted speed. */
        private class FactorNodes(private val perKc: Map<Kc, Double>, private val bySkill: Map<Skill, Double>) : Nodes {
            /**
             * Each node is one factor with its utility.
             */
            override fun factor(n: Int): Double = Factor.U[n]

            override val logPrior = Factor.LOG_PRIOR

            override val size = Factor.SIZE

            /**
             * Per-factor priors from the fit, one per node.
             */
            override fun known(fit: Fit, kc: Kc, info: ItemInfo): DoubleArray = fit.prior(kc, info)

            /**
             * Every factor node learns at the kc's speed.
             */
            override fun offset(n: Int, speed: Double): Double = speed

            /**
             * Prefers the per-kc speed, then the skill speed, then 0.
             */
            override fun speed(kc: Kc): Double = perKc[kc] ?: bySkill[kc.skill] ?: 0.0
        }

        /** Log-likelihoods of the evidence under each grid value of the rates that the first sweep tunes. */
        private class Collector {
            /**
             * Log posteriors that start at the log priors, and that row and answer add to.
             */
            val overrate = OVERRATE_LOG_PRIOR.copyOf()
            val articulation = ARTICULATION_LOG_PRIOR.copyOf()
            /**
             * Joint leak-by-catch grid: index j holds leak j/4 and catch j mod 4, so j = 9 is leak
             * 0.3 and catch 0.2.
             */
            val answer = DoubleArray(LEAKS.size * CATCHES.size) {
                LEAK_LOG_PRIOR[it / CATCHES.size] + CATCH_LOG_PRIOR[it % CATCHES.size]
            }

            /** A row observed while [recalled] of its belief was recalled. */
            fun row(o: Obs, info: ItemInfo, rates: Rates, recalled: Double) {
                // The outcome's probability is miss + recalled * (hit - miss), as in Memory.observe.
                fun log(c: Channel) = ln((c.miss + recalled * (c.hit - c.miss)).coerceAtLeast(1e-12))
                // Rated rows inform the overrate grid, speech rows inform articulation, and other
                // rows add nothing.
                when (o.signal) {
                    Signal.Rated -> for (j in OVERRATES.indices) overrate[j] += log(channel(o, info, rates.copy(overrate = OVERRATES[j])))
                    in SPEECH -> for (j in ARTICULATIONS.indices) articulation[j] += log(channel(o, info, rates.copy(articulation = ARTICULATIONS[j])))
                    else -> {}
                }
            }

            /** A sentence answer while its words were [understood] together. */
            fun answer(sentence: SentenceEvidence, rates: Rates, understood: Double) {
                // Under each leak and catch pair, the answer is the mix of the known and unknown
                // rates by the joint understanding.
                for (j in answer.indices) {
                    val (known, unknown) = answerRates(sentence, rates, LEAKS[j / CATCHES.size], CATCHES[j % CATCHES.size])
                    answer[j] += ln((understood * known + (1 - understood) * unknown).coerceAtLeast(1e-12))
                }
            }

            /** [rates] with the posterior means of the collected grids; the leak keeps the shift of [params]. */
            fun rates(rates: Rates, params: Params): Rates {
                // Posterior mean of a grid given its log weights.
                fun mean(values: DoubleArray, log: DoubleArray) =
                    normalise(log).let { w -> values.indices.sumOf { w[it] * values[it] } }
                val joint = normalise(answer)
                // The leak is the marginal posterior mean over the joint grid, then shifted and
                // clamped like the starting leak.
                val leak = answer.indices.sumOf { joint[it] * LEAKS[it / CATCHES.size] }
                return rates.copy(
                    articulation = mean(ARTICULATIONS, articulation),
                    overrate = mean(OVERRATES, overrate),
                    leak = (leak + params.leakShift).coerceIn(0.05, 0.8),
                    catch = answer.indices.sumOf { joint[it] * CATCHES[it % CATCHES.size] },
                )
            }
        }

        /** Time of a sweep index: a row when it is 0 or more, else answer -1 - index. */
        internal fun sweepTime(rows: List<Obs>, answers: List<Answer>, i: Int): Long =
            if (i >= 0) rows[i].at else answers[-1 - i].at

        /**
         * Runs every row and answer through per-item filters in time order, rows first on ties.
         * A row updates its kc by [Memory.observe] and passes learning on to its transfer targets;
         * an answer weighs the kcs that no row matched. The collector, when given, records the
         * evidence for the tuned rates.
         */
        private fun sweep(
            info: Map<Item, ItemInfo>, rows: List<Obs>, answers: List<Answer>, start: Double, fit: Fit,
            rates: Rates, params: Params, nodes: Nodes, curve: Curve, collector: Collector?,
        ): Map<Item, ItemFilter> {
            // A sweep-local scratch, separate from the instance's.
            val s = Memory.Scratch(curve, params.growthScale)
            val filters = LinkedHashMap<Item, ItemFilter>()
            // Filters are created lazily on an item's first row or answer.
            fun filter(item: Item) = filters.getOrPut(item) { ItemFilter(info.getValue(item), nodes.logPrior) }
            // A kc filter starts on the start day with the nodes' prior belief and speed.
            fun kcf(filter: ItemFilter, skill: Skill) = filter.kcs[skill.ordinal]
                ?: KcFilter(skill, start, nodes.known(fit, Kc(filter.info.item, skill), filter.info), nodes.speed(Kc(filter.info.item, skill)))
                    .also { filter.kcs[skill.ordinal] = it }
            // Recall of a kc after [Memory.prepare], mixed over the nodes by the item's weights.
            fun recalled(filter: ItemFilter, k: KcFilter): Double {
                // Reads s.r as left by the latest Memory.prepare, so callers must prepare first.
                val weights = filter.weights()
                return (0 until nodes.size).sumOf { weights[it] * Memory.recalled(k.b, it * Memory.NODE, s.r) }
            }
            // Rows keep non-negative indices and answers take −1 − index, so one ordering holds
            // both.
            val order = (rows.indices + answers.indices.map { -1 - it })
                .sortedWith(RowsFirstOrder(SweepTimeOrder(rows, answers)))
            for (index in order) {
                if (index >= 0) {
                    val o = rows[index]
                    val filter = filter(o.kc.item)
                    val k = kcf(filter, o.kc.skill)
                    // Converts milliseconds to days, the same unit as k.last.
                    val day = o.at / Memory.DAY
                    val c = channel(o, filter.info, rates)
                    Memory.prepare(day - k.last, s)
                    // Mixed recall just before the update, used for the collector and for the
                    // information gain.
                    val before = recalled(filter, k)
                    // Only the first sweep passes a collector.
                    collector?.row(o, filter.info, rates, before)
                    // Bits that the outcome tells about recall now, as in look().
                    k.information += entropy(c.miss + before * (c.hit - c.miss)) -
                        before * entropy(c.hit) - (1 - before) * entropy(c.miss)
                    // Log-likelihood per node for this skill. In the first sweep these become the
                    // totals for speeds.
                    val counts = filter.bySkill[o.kc.skill.ordinal] ?: DoubleArray(nodes.size).also { filter.bySkill[o.kc.skill.ordinal] = it }
                    var retrieved = 0.0
                    var total = 0.0
                    val weights = filter.weights()
                    // Every node updates its own slice. Its outcome probability feeds both the
                    // skill counts and the item's log weights, which shift the node weights read
                    // by later updates.
                    for (n in 0 until nodes.size) {
                        val p = Memory.observe(k.b, n * Memory.NODE, c, nodes.factor(n), nodes.offset(n, k.speed), s)
                        retrieved += weights[n] * p * s.retrieved
                        total += weights[n] * p
                        counts[n] += ln(p)
                        filter.log[n] += ln(p)
                    }
                    // The chance that this last outcome came through recall.
                    k.recalled = retrieved / total
                    // k.last moves to this row's day, so the next prepare measures from here.
                    k.observations++
                    k.last = day
                    // Each target is aged to this day, then receives learning scaled by the
                    // channel's learn rate and the variation's transfer factor.
                    for (target in transfers(o.kc.skill, filter.info)) {
                        val t = kcf(filter, target)
                        Memory.age(day - t.last, s)
                        for (n in 0 until nodes.size) {
                            Memory.transfer(t.b, n * Memory.NODE, params.transfer * c.learn, params.transferGrowth, s)
                        }
                        // maxOf keeps a target's last day from moving backward.
                        t.last = maxOf(t.last, day)
                    }
                } else {
                    // An answer only reweights item nodes and counts kcs. It does not run
                    // Memory.observe on them.
                    val answer = answers[-1 - index]
                    val day = answer.sentence.at / Memory.DAY
                    // Each kc's chance of being understood now, recalled or guessed.
                    val understood = answer.kcs.map { kc ->
                        val filter = filter(kc.item)
                        // A kc first met in an answer gets its filter here, at the start day.
                        val k = kcf(filter, kc.skill)
                        // Prepares for this kc's own elapsed time before reading its recall.
                        Memory.prepare(day - k.last, s)
                        val r = recalled(filter, k)
                        r + (1 - r) * Memory.guess(kc.skill, answer.sentence.aided)
                    }
                    // The chance that every credited kc is understood at once.
                    val together = understood.fold(1.0) { product, u -> product * u }
                    collector?.answer(answer.sentence, rates, together)
                    // Known and unknown rates at the tuned rates.
                    val (known, unknown) = answerRates(answer.sentence, rates)
                    for ((i, kc) in answer.kcs.withIndex()) {
                        // A matched row already holds this kc's evidence.
                        if (answer.rows[i] >= 0) continue
                        // The understanding of this kc is divided out: together 0.48 and own 0.8
                        // give others 0.6, so the known branch is 0.6·known + 0.4·unknown.
                        val filter = filter(kc.item)
                        val k = kcf(filter, kc.skill)
                        // The sentence follows the known rate only when the other kcs are understood too.
                        val others = together / understood[i].coerceAtLeast(1e-9)
                        // Prepares again because the loop above left s.r set for the last kc in
                        // the list.
                        Memory.prepare(day - k.last, s)
                        // The weighing result enters only the item's node log weights.
                        for (n in 0 until nodes.size) {
                            filter.log[n] += ln(Memory.weigh(
                                k.b, n * Memory.NODE, s.r, Memory.guess(kc.skill, answer.sentence.aided),
                                others * known + (1 - others) * unknown, unknown,
                            ))
                        }
                        // The answer observed this kc, so it counts as met.
                        k.observations++
                    }
                }
            }
            // The item filters in first-seen order.
            return filters
        }

        /** Speeds [SPEED_STEP] apart as a parabola in log-likelihood: [count, slope, weight, weighted]. */
        private fun speedParts(logLikelihood: DoubleArray): DoubleArray {
            // A central difference over the three speed nodes. With log-likelihoods −5, −3, −4 the
            // slope is 0.5 and the curvature is 3.
            val slope = (logLikelihood[2] - logLikelihood[0]) / (2 * SPEED_STEP)
            // Negative curvature is floored at 0, which makes the weight and the weighted term 0.
            val curvature = max(0.0, (2 * logLikelihood[1] - logLikelihood[0] - logLikelihood[2]) / (SPEED_STEP * SPEED_STEP))
            // A skill's speed varies around the pooled one by SKILL_SPEED_SD, which caps its weight.
            val weight = curvature / (1 + curvature * SKILL_SPEED_SD * SKILL_SPEED_SD)
            // Example continued: weight 3/4 = 0.75, peak offset slope/curvature = 1/6, so the
            // result is [1.5, 0.5, 0.75, 0.125].
            return doubleArrayOf(curvature / 2, slope, weight, if (curvature > 0.0) weight * slope / curvature else 0.0)
        }

        /** Per skill: its speed, drawn towards the pooled speed of all skills, within [SPEED_LIMIT]. */
        private fun fittedSpeeds(totals: Map<Skill, DoubleArray>): Map<Skill, Double> {
            // Parabola summaries from the summed log-likelihoods per skill.
            val parts = totals.mapValues { speedParts(it.value) }
            // Weighted mean of the parabola peaks, with +1 shrinking it toward 0.
            val pooled = parts.values.sumOf { it[3] } / (parts.values.sumOf { it[2] } + 1.0)
            val precision = 1 / (SPEED_SD * SPEED_SD)
            // Slope 0.5, curvature 3 and pooled 0.1 give (0.5 + 0.1)/(3 + 1) = 0.15, clamped to
            // ±2.5.
            return parts.mapValues { (_, p) ->
                ((p[1] + pooled * precision) / (2 * p[0] + precision)).coerceIn(-SPEED_LIMIT, SPEED_LIMIT)
            }
        }
    }
}
