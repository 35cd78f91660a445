package one.wabbit.japanese

import kotlin.math.sqrt
import kotlin.random.Random

// Learner knowledge model: ranks review and sentence candidates and builds the knowledge report.
class LearnerModel {
    // Result of a recall check on an item.
    private class Look(val gain: Double, val information: Double, val success: Double)
    private class Value(val gain: Double, val information: Double, val value: Double)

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
        val horizon = if (activity == Activity.Dictation) 45.0 else 25.0
        val known = sentences.map { sentence ->
            val items = sentence.items.filter { it in info }.distinct()
            val understanding = items.fold(1.0) { acc, item -> acc * understanding(item) }
            // An empty list folds to 1.0, so isEmpty is checked separately. For example, items at
            // 0.6 and 0.4 give 0.24, which falls below the cutoff.
            if (understanding < 0.25 || items.isEmpty()) {
                SentenceCandidate(sentence.id, activity, understanding, 0.0, 0.0, 0.0, horizon)
            } else {
                // The value is divided by the horizon, so a Dictation sentence needs 1.8 times the
                // value of another activity to score the same.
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
        return known.sortedByDescending { it.score }
    }

    // Eligible, non-deferred items whose primary skill has been observed, ranked by expected worth.
    fun reviewCandidates(
        eligible: Set<Item>,
        deferred: Set<Item> = emptySet(),
        sentences: List<SentenceKcs> = emptyList(),
    ): List<Candidate> = filters.values
        .mapNotNull { state ->
            val item = state.info.item
            val kc = primary(item.kind)
            // Items whose primary skill has no state are skipped before the eligibility checks.
            val kcState = state.kcs[kc.ordinal] ?: return@mapNotNull null
            if (kcState.observations == 0 || item !in eligible || item in deferred) return@mapNotNull null
            val look = recallCheck(item)
            val estimate = estimate(Kc(item, kc))!!
            Candidate(
                estimate,
                look.gain,
                look.information,
                worth(item, kc, look) / 10.0,
            )
        }
        .sortedByDescending { it.score }

    // Builds the report; skill intervals span this model and one refit per parameter variation.
    fun report(eligible: Set<Item>, kanji: Boolean, sentences: List<SentenceKcs> = emptyList()): KnowledgeReport {
        val skills = WORD_SKILLS.filter { kanji || (it != Skill.Handwriting && it != Skill.KanjiReading) } + Skill.Grammar
        // This model comes first, so samples[0] below is its own aggregate and supplies the "now"
        // value.
        val variations = listOf(this) + VARIATIONS.map {
            build(inputs.items, inputs.evidence, inputs.sentences, now, it)
        }
        val samples = variations.map { model -> skills.associateWith { model.aggregate(it) } }
        val tested = skills.map { skill ->
            val (low, high) = interval(samples.map { it.getValue(skill) })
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

        val items = info.keys.mapNotNull { item -> estimate(Kc(item, primary(item.kind))) }
        val sentenceItems = filters.values
            .filter { item -> item.kcs.any { kc -> (kc?.observations ?: 0) > 0 } }
            .flatMap { item ->
                Companion.skills(item.info)
                    .filter { kanji || (it != Skill.Handwriting && it != Skill.KanjiReading) }
                    .mapNotNull { estimate(Kc(item.info.item, it)) }
            }
        val fluency = fluency(samples, variations.map { it.params.offsetShift }, kanji)

        // Only candidates scoring at least 0.003 are kept, up to a maximum of 12.
        val candidates = reviewCandidates(eligible, sentences = sentences)
            .filter { it.score >= 0.003 }
            .take(12)
        val grammarItems = items.filter { it.info.item.kind == Item.Kind.Grammar }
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
        var low = -1.0
        var high = 2.0
        // Each step halves the range, so after 50 steps the width is 3/2^50. Levels outside 0..1
        // are then clamped.
        repeat(50) {
            val level = (low + high) / 2
            val coverage = draws.sumOf { it.cdf(level) } / draws.size
            if (coverage < fraction) low = level else high = level
        }
        return ((low + high) / 2).coerceIn(0.0, 1.0)
    }

    private fun interval(aggregates: List<Aggregate>): Pair<Double, Double> =
        intervalQuantile(aggregates, 0.1) to intervalQuantile(aggregates, 0.9)

    private fun aggregate(kc: Skill): Aggregate {
        val related = info.values.filter { it.has(kc) }
        val ability = fit.ability.getValue(kc)
        // This floor of 1 keeps the weights finite when no item has this skill or all counts are
        // zero.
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
            val state = estimate(Kc(item.item, kc)) ?: continue
            knowNow += weight * state.knowNow
            mastered += weight * state.mastered
            // With zero information, shrink is 1 and the full prior deviation applies. Larger
            // information values pull each draw toward the item's mastered value.
            val shrink = 1 / (1 + information(Kc(item.item, kc)))
            // The cache is keyed on the exact Double difficulty, so only identical values share an
            // entry.
            val (belief, priorMean) = priorCurves.getOrPut(item.difficulty) {
                val belief = DoubleArray(THETA.size) { PRIOR_KNOWN.at(fit.slope * (THETA[it] - item.difficulty)) }
                val priorMean = belief.indices.sumOf { ability[it] * belief[it] }
                belief to priorMean
            }
            for (i in THETA.indices) {
                val draw = (state.mastered + shrink * threshold * (belief[i] - priorMean)).coerceIn(0.0, 1.0)
                means[i] += weight * draw
                // Weighted Bernoulli variances are summed, treating items as independent.
                variances[i] += weight * weight * draw * (1 - draw)
            }
        }
        // The floor keeps the sd nonzero when there are no items or every draw is exactly 0 or 1.
        val sds = DoubleArray(THETA.size) { sqrt(variances[it]).coerceAtLeast(1e-6) }
        return Aggregate(mastered, knowNow, means, sds, ability)
    }

    // Monte Carlo fluency interval: 4000 seeded draws cycling through the variations. Skills
    // without evidence are inferred from the Reading draw plus noise.
    private fun fluency(variations: List<Map<Skill, Aggregate>>, offsetShifts: List<Double>, kanji: Boolean): Interval {
        // The fixed seed makes repeated reports give the same interval.
        val random = Random(7)
        // Only skills present in the first variation are drawn, so getValue on the other
        // variations relies on their having the same keys.
        val levels = FLUENCY_WEIGHTS.keys.filter { (kanji || it != Skill.Handwriting) && variations[0].containsKey(it) }
        val normalizer = levels.sumOf { FLUENCY_WEIGHTS.getValue(it) }
        // Cumulative posterior per variation and skill, for inverse-CDF draws.
        val cells = variations.map { variation ->
            levels.associateWith { level ->
                val posterior = variation.getValue(level).posterior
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
            val cell = cells[i % variations.size]
            // Reading is drawn first because skills without evidence are placed relative to it.
            chosen[Skill.Reading.ordinal] = draw(cell, Skill.Reading)
            for (other in listOf(Skill.Listening, Skill.Speaking, Skill.Spelling)) {
                chosen[other.ordinal] = if ((evidenceCount[other] ?: 0) > 0) {
                    draw(cell, other)
                } else {
                    fluencyNearest(
                        THETA[chosen[Skill.Reading.ordinal]] - OFFSET.getValue(other)
                            - offsetShifts[i % variations.size] + normal(random) * 1.5,
                    )
                }
            }
            // This must follow the loop, since Handwriting is derived from the Spelling index
            // chosen there.
            chosen[Skill.Handwriting.ordinal] =
                fluencyNearest(THETA[chosen[Skill.Spelling.ordinal]] - 1.5 + normal(random) * 1.5)
            var sum = 0.0
            for (level in levels) {
                val aggregate = variations[i % variations.size].getValue(level)
                val k = chosen[level.ordinal]
                sum += FLUENCY_WEIGHTS.getValue(level) * (aggregate.means[k] + aggregate.sds[k] * normal(random))
            }
            values[i] = 100 * sum / normalizer
        }
        values.sort()
        // The centre comes from the aggregates' means, not from the draws, so it can sit
        // off-centre in the interval.
        val meanFluency = 100 * levels.sumOf { level ->
            FLUENCY_WEIGHTS.getValue(level) * variations.map { it.getValue(level).mean }.average()
        } / normalizer
        return Interval(
            meanFluency,
            values[draws / 10].coerceIn(0.0, 100.0),
            values[draws * 9 / 10].coerceIn(0.0, 100.0),
        )
    }

}
