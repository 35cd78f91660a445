package one.wabbit.japanese

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow

internal class LearnerModel {
    private val info: Map<Item, ItemInfo>
    private val filters: Map<Item, ItemFilter>
    private val fit: Fit
    private val rates: Rates
    private val speed: Map<Skill, Double>
    private val start: Double
    private val curve: Curve
    private val today: Double
    private val scratch: Memory.Scratch
    private val fresh: DoubleArray
    private val knownAhead: Double
    private val balance: Map<Skill, Double> by lazy {
        val strengths = Skill.entries.associateWith { skill -> ability(skill) }
        val strongest = strengths.values.maxOrNull() ?: 0.0
        // The weakest skill gets the most pressure. The 1e-3 keeps the strongest skill above zero
        // and the total positive when all strengths are equal. Example: strengths 0.5 and 0.8 give
        // pressures 0.301 and 0.001, or shares of about 0.997 and 0.003.
        val pressures = strengths.mapValues { (_, strength) -> 1e-3 + (strongest - strength) }
        val total = pressures.values.sum()
        pressures.mapValues { (_, pressure) -> pressure / total }
    }
    private val values = HashMap<Pair<Item, Part>, Value>()
    private val understood = HashMap<Item, Double>()

    private class Collapsed(
        val b: DoubleArray,
        val last: Double,
        val u: Double,
    )

    private class Look(val gain: Double, val information: Double, val success: Double)

    private enum class Part {
        Dictation,
        Speaking,
        TakeHidden,
        TakeVisible,
    }

    private class Value(val gain: Double, val information: Double, val value: Double)

    fun estimate(kc: Kc): ItemEstimate? {
        val info = this.info[kc.item] ?: return null
        if (!has(info, kc.skill)) return null
        val filter = filters[kc.item]
        val kcf = filter?.kcs?.get(kc.skill.ordinal)
        val weights = filter?.weights() ?: Factor.PRIOR

        var now = 0.0
        if (kcf == null) {
            // never observed: fall back to the prior, decayed by the population curve
            val prior = prior(kc, info)
            for (k in 0 until 3) now += weights[k] * prior[k]
            // The prior is scaled by the population curve at the time since start. Observations
            // are reported as 0.
            return ItemEstimate(kc, info, curve.knownBefore(today - start) * now, now * knownAhead, 0)
        }

        val probe = recallNow(kcf.last)
        val future = recallAhead(kcf.last)

        var ahead = 0.0
        for (k in 0 until 3) {
            // each factor owns a 17-wide slice of the belief vector
            now += weights[k] * Memory.recalled(kcf.b, k * 17, probe)
            ahead += weights[k] * Memory.recalled(kcf.b, k * 17, future)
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

    private fun information(kc: Kc): Double {
        val kcf = filters[kc.item]?.kcs?.get(kc.skill.ordinal)
        return kcf?.information ?: 0.0
    }

    /** expected ability for `skill` over the factor grid */
    internal fun ability(skill: Skill): Double {
        var dot = 0.0
        for (k in THETA.indices) dot += fit.ability.getValue(skill)[k] * THETA[k]
        return dot
    }

    /**
     * Null until the component has at least one observation.
     */
    internal fun recalledAtLast(kc: Kc): Double? = filters[kc.item]?.kcs?.get(kc.skill.ordinal)?.let { kcf ->
        if (kcf.observations > 0) kcf.recalled else null
    }

    /** one item-skill's per-factor beliefs mixed into a single belief vector by the item's factor weights */
    private fun collapse(item: Item, skill: Skill): Collapsed {
        val info = this.info.getValue(item)
        val filter = filters[item]
        val weights = filter?.weights() ?: Factor.PRIOR
        val kc = Kc(item, skill)
        var utility = 0.0
        for (k in 0 until 3) utility += weights[k] * Factor.U[k]
        val belief = DoubleArray(17)
        val kcf = filter?.kcs?.get(skill.ordinal)
        if (kcf == null) {
            val prior = prior(kc, info)
            var probability = 0.0
            for (k in 0 until 3) probability += weights[k] * prior[k]
            // An unobserved belief is dated at start, not at any observation.
            Memory.prior(belief, 0, probability)
            return Collapsed(belief, start, utility)
        }
        var laplace = 0.0
        for (k in 0 until 3) {
            val source = k * 17
            for (j in 0 until 16) belief[j] += weights[k] * kcf.b[source + j]
            laplace += weights[k] * kcf.b[source + 15] * kcf.b[source + 16]
        }
        // Slot 16 is rebuilt as the slot-15-weighted mean of each factor's slot 16, so it is not
        // mixed directly. If slot 15 is zero it stays 0.
        if (belief[15] > 0.0) belief[16] = laplace / belief[15]
        return Collapsed(belief, kcf.last, utility)
    }

    private fun speedOf(kc: Kc): Double = speed.getValue(kc.skill)

    /** expected gain in recall ahead from one observation through `success`/`failure`,
     *  the mutual information between its outcome and recall now, and the chance of success
     */
    private fun look(item: Item, skill: Skill, success: Channel, failure: Channel): Look {
        val collapsed = collapse(item, skill)
        val baseline = Memory.recalled(collapsed.b, 0, recallAhead(collapsed.last))
        Memory.prepare(today - collapsed.last, scratch)
        // scratch.r is read here, before observe reuses the same scratch.
        val base = Memory.recalled(collapsed.b, 0, scratch.r)
        var ahead = 0.0
        var information = 0.0
        for (hit in 0..1) {
            // Each outcome starts from the same collapsed belief, because observe changes the
            // array in place.
            val updated = collapsed.b.copyOf()
            val channel = if (hit == 0) success else failure
            val alpha = Memory.observe(updated, 0, channel, collapsed.u, speedOf(Kc(item, skill)), scratch)
            if (hit == 0) information = alpha
            // alpha weights each outcome's recall ahead, so it acts as that outcome's probability.
            // The success alpha is passed on as Look.success.
            ahead += alpha * Memory.recalled(updated, 0, fresh)
        }

        // mutual information between the outcome and whether the item is recalled now
        val miss = success.miss
        // H(outcome) minus the expected H(outcome | recalled now), where base is the chance of
        // recall now.
        val bits = entropy(success.hit * base + (1 - base) * miss) -
            base * entropy(success.hit) - (1 - base) * entropy(miss)
        // The gain is expected recall ahead after one observation minus recall ahead without it.
        return Look(ahead - baseline, bits, information)
    }

    /** the skill's share of practice, falling back to its default weight */
    internal fun balanced(skill: Skill): Double = balance[skill] ?: weight(skill)

    /** a look's training value: usefulness times skill balance times (gain + a tenth of the information) */
    private fun worth(item: Item, skill: Skill, look: Look): Double {
        val need = info.getValue(item).usefulness
        // Uses the same share as balanced(skill).
        return need * (balance[skill] ?: weight(skill)) * (look.gain + look.information * 0.1)
    }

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

    private fun recallCheck(item: Item): Look {
        val skill = primary(item.kind)
        return look(
            item, skill,
            channel(item, skill, Signal.Rated, 3),
            channel(item, skill, Signal.Rated, 1),
        )
    }

    /**
     * Values are cached per item and part for the model's lifetime and never recomputed.
     */
    private fun value(item: Item, part: Part): Value {
        val key = item to part
        values[key]?.let {
            return it
        }
        val info = this.info.getValue(item)
        val value = when (part) {
            Part.Speaking -> {
                // With zero recognition the item yields nothing, and no looks are computed.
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
                    // Spelling counts only in expectation, weighted by the chance that listening
                    // succeeds.
                    Value(
                        heard.gain + heard.success * written.gain,
                        heard.information + heard.success * written.information,
                        worth(item, Skill.Listening, heard) + heard.success * worth(item, Skill.Spelling, written),
                    )
                }
            }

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

            Part.TakeHidden -> {
                if (info.recognition <= 0.0) {
                    Value(0.0, 0.0, 0.0)
                } else if (!info.kanji) {
                    // Without kanji, hiding changes nothing, so the visible value is reused.
                    value(item, Part.TakeVisible)
                } else {
                    // The !! requires any kanji item with recognition to have both Speaking and
                    // KanjiReading. Otherwise estimate returns null.
                    val speakingNow = estimate(Kc(item, Skill.Speaking))!!.knowNow
                    val readingNow = estimate(Kc(item, Skill.KanjiReading))!!.knowNow
                    // the reading is right if known or guessed
                    val readable = readingNow + (1 - readingNow) * Memory.guess(Skill.KanjiReading)
                    val reading = look(
                        item, Skill.KanjiReading,
                        channel(item, Skill.KanjiReading, Signal.ReadAloud, correct = true, speaking = speakingNow),
                        channel(item, Skill.KanjiReading, Signal.ReadAloud, correct = false, speaking = speakingNow),
                    )
                    val speech = Memory.Speech(info.recognition, rates.speechFalse, rates.normalization)
                    val spoken = look(
                        item, Skill.Speaking,
                        speech.message(rates.articulation, readable, true),
                        speech.message(rates.articulation, readable, false),
                    )
                    Value(
                        reading.gain + spoken.gain,
                        reading.information + spoken.information,
                        worth(item, Skill.KanjiReading, reading) + worth(item, Skill.Speaking, spoken),
                    )
                }
            }
        }
        values[key] = value
        return value
    }

    /** summed value of the sentence's words for the given activity */
    private fun sentenceValue(items: List<Item>, activity: Activity): Value {
        // Any activity other than Dictation is valued as speaking.
        val part = if (activity == Activity.Dictation) Part.Dictation else Part.Speaking
        var gain = 0.0
        var information = 0.0
        var worth = 0.0
        for (item in items) {
            // Only words carry value. Other kinds contribute zero.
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
        understood[item]?.let { return it }
        val skill = primary(item.kind)
        val estimate = estimate(Kc(item, skill))
        // An unknown item counts as 0. Otherwise a miss may still be a lucky guess.
        return (if (estimate == null) 0.0 else estimate.knowNow + (1 - estimate.knowNow) * Memory.guess(skill))
            .also { understood[item] = it }
    }

    /** the product of understanding over the known `items` */
    fun readiness(items: List<Item>): Double =
        items.filter { info.containsKey(it) }.distinct().fold(1.0) { product, item -> product * understanding(item) }

    fun takeScore(items: List<Item>, kanjiWords: Set<Item>, taken: Set<Item> = emptySet()): Double {
        var score = 0.0
        for (item in items.distinct()) {
            // Words already taken, and those with zero recognition, add nothing.
            if (item.kind != Item.Kind.Word || item in taken) continue
            val info = this.info[item]
            if (info == null || info.recognition <= 0.0) continue
            score += value(item, if (item in kanjiWords && info.kanji) Part.TakeHidden else Part.TakeVisible).value
        }
        return score / 15.0
    }

    internal fun takeParts(item: Item, hidden: Boolean): Pair<Double, Double> {
        val value = value(item, if (hidden) Part.TakeHidden else Part.TakeVisible)
        return value.gain to value.information
    }

    fun wantsTake(items: List<Item>, kanjiWords: Set<Item>, taken: Set<Item> = emptySet()): Boolean =
        takeScore(items, kanjiWords, taken) >= 0.001

    /** milliseconds until the earliest observed item drops below 80% recall, longer after failures */
    fun returnDelay(items: List<Item>, failures: Int): Long {
        val belief = DoubleArray(15)
        var soonest = Double.POSITIVE_INFINITY
        var observed = false
        for (item in items.distinct()) {
            val filter = filters[item] ?: continue
            val kcf = filter.kcs[primary(item.kind).ordinal] ?: continue
            if (kcf.observations == 0) continue
            val weights = filter.weights()
            belief.fill(0.0)
            for (k in 0 until 3) {
                // Only slots 1 to 14 count. Slot 0 and the two trailing slots of each factor are
                // skipped.
                for (j in 1 until 15) belief[j] += weights[k] * kcf.b[k * 17 + j]
            }
            val sum = belief.sum()
            // Skipped when almost no mass falls in slots 1 to 14, to avoid dividing by near zero.
            if (sum < 1e-6) continue

            fun recall(days: Double): Double {
                Memory.prepare(days, scratch)
                var recalled = 0.0
                for (j in 1 until 15) recalled += belief[j] * scratch.r[j]
                return recalled / sum
            }

            observed = true
            // An item still at 0.8 or more after 4 days leaves soonest alone but still counts as
            // observed.
            if (recall(4.0) >= 0.8) continue
            // bisect on log-time for the point where recall falls to 0.8
            var lo = ln(0.001)
            var hi = ln(4.0)
            for (step in 0 until 30) {
                val mid = (lo + hi) / 2
                if (recall(exp(mid)) > 0.8) lo = mid else hi = mid
            }
            soonest = min(soonest, exp((lo + hi) / 2))
        }

        if (soonest.isInfinite()) {
            // If no item crossed 0.8, wait 4 days when some item was observed, and 1 day when none
            // was.
            soonest = if (observed) 4.0 else 1.0
        }
        // days to milliseconds
        return ((soonest * 2.0.pow(failures.coerceIn(0, 4))).coerceIn(0.08333333333333333, 4.0) * 8.64e7).toLong()
    }
}
