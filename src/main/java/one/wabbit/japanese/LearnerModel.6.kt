package one.wabbit.japanese

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

class LearnerModel(
    private val info: Map<Item, ItemInfo>,
) {
    private val values = HashMap<Pair<Item, Part>, Value>()

    companion object {
        /** Offset per skill, in ability units. */
        private val OFFSET: Map<Skill, Double>

        private val PRIOR_KNOWN: Table

        /**
         * Log-likelihood of every ability grid point (every [step]-th one) for each of [randomRows]
         * nuisance rows, summed over the skill's groups.
         */
        private fun abilitiesLogLikelihood(
            groups: Map<Skill, List<Group>>, skill: Skill, randomRows: Int, discrimination: Double,
            step: Int = 1,
        ): Array<DoubleArray> {
            // With step above 1, skipped grid points stay at zero log-likelihood.
            val logNuisance = Array(randomRows) { DoubleArray(THETA.size) }
            for (group in groups[skill] ?: emptyList()) for (ability in THETA.indices step step) {
                // An unknown group contributes unknownPart whatever the ability.
                val probability = if (group.unknown) 0.0
                    else PRIOR_KNOWN.at((THETA[ability] - group.b) * discrimination)
                for (row in 0 until randomRows) {
                    // A group with a single nuisance entry shares it across every row.
                    val part = group.byNuisance[if (group.byNuisance.size == 1) 0 else row]
                    val knownPart = part.first
                    val unknownPart = part.second
                    logNuisance[row][ability] += group.n * ln(
                        unknownPart + (knownPart - unknownPart) * probability)
                }
            }
            return logNuisance
        }

        private fun abilitiesLogSum(values: DoubleArray): Double {
            // Subtracting the peak keeps exp from overflowing. An empty array makes max() throw.
            val peak = values.max()
            var sum = 0.0
            for (value in values) sum += exp(value - peak)
            return peak + ln(sum)
        }

        private fun abilitiesNormalise(logValues: DoubleArray): DoubleArray {
            val logSum = abilitiesLogSum(logValues)
            return DoubleArray(logValues.size) { exp(logValues[it] - logSum) }
        }

        /** Average exact PMFs under nuisance states; this evaluates the integral, not log-mean likelihood. */
        private fun abilitiesMixed(logReal: DoubleArray, logNuisance: Array<DoubleArray>, weight: DoubleArray) = DoubleArray(THETA.size).apply {
            for (row in logNuisance.indices) {
                // Each row's posterior is normalised on its own before weighting, so the result is
                // a PMF only when weight sums to one.
                val posterior = abilitiesNormalise(DoubleArray(THETA.size) { logReal[it] + logNuisance[row][it] })
                for (ability in THETA.indices) this[ability] += weight[row] * posterior[ability]
            }
        }

        /** Mean and variance of a PMF over [THETA]. */
        private fun abilitiesMoments(values: DoubleArray): Pair<Double, Double> {
            val mean = THETA.indices.sumOf { values[it] * THETA[it] }
            val variance = THETA.indices.sumOf { values[it] * (THETA[it] - mean).pow(2) }
            return mean to variance
        }

        /** Gaussian log-prior centred below [position] by the skill's offset and the shift in [params]. */
        private fun abilitiesBelow(position: Double, params: Params, variance: Double, skill: Skill) =
            abilitiesGaussian(position - OFFSET.getValue(skill) - params.offsetShift, sqrt(variance + 2.25))

        private fun abilitiesGaussian(position: Double, sd: Double) = DoubleArray(THETA.size) {
            -(THETA[it] - position).pow(2) / (2.0 * sd * sd)
        }

        private fun abilitiesLikelihood(skillProfiles: Map<Group, Pair<Double, Double>>, discrimination: Double, group: Group, ability: Int): Double {
            val (knownPart, unknownPart) = skillProfiles.getValue(group)
            // For an unknown group the ability index and discrimination are ignored.
            if (group.unknown) return unknownPart
            return unknownPart + (knownPart - unknownPart) * PRIOR_KNOWN.at(discrimination * (THETA[ability] - group.b))
        }

        private fun abilitiesPosterior(skillGroups: Map<Skill, List<Group>>, skillProfiles: Map<Group, Pair<Double, Double>>, discrimination: Double, skill: Skill, priorLog: DoubleArray) = DoubleArray(THETA.size) { ability ->
            priorLog[ability] + (skillGroups[skill] ?: emptyList()).sumOf { it.n * ln(abilitiesLikelihood(skillProfiles, discrimination, it, ability)) }
        }.let(::abilitiesNormalise)

        /** Answer probabilities as (rate when the item is known, rate when it is unknown). */
        private fun answerRates(evidence: SentenceEvidence, rates: Rates, leak: Double = rates.leak, catch: Double = rates.`catch`): Pair<Double, Double> {
            // A returning sentence raises the leak.
            val gammaLeak = if (evidence.returning) 1.0 - (1.0 - leak) * 0.60 else leak
            // Each branch gives one outcome's pair, and each side sums to one across the three
            // outcomes. Known: 0.027 + 0.873 + 0.1 = 1. Unknown: leak·catch + leak·(1 − catch) +
            // (1 − leak) = 1. A returning sentence with leak 0.5 uses 1 − 0.5·0.6 = 0.7.
            if (evidence.corrected) return 0.027 to gammaLeak * catch
            if (evidence.understood) return 0.873 to gammaLeak * (1 - catch)
            return 0.1 to (1 - gammaLeak)
        }

        /**
         * An answer together with its credited KCs, the matched observation row for each of them
         * (-1 where none matched) and the earliest time among the answer and its matched rows.
         */
        private class Answer(val sentence: SentenceEvidence, val kcs: List<Kc>, val rows: IntArray, val at: Long)

        private fun match(info: Map<Item, ItemInfo>, rows: List<Obs>, answers: List<SentenceEvidence>): List<Answer> {
            val byPresentation = HashMap<Kc, ArrayList<Int>>()
            val byIdentity = HashMap<Long, ArrayList<Int>>()
            for ((i, row) in rows.withIndex()) if (row.presentation != 0L)
                byIdentity.getOrPut(row.presentation) { ArrayList(8) }.add(i)
            else byPresentation.getOrPut(row.kc) { ArrayList() }.add(i)
            val unpresentedAnswers = answers.any { it.presentation == 0L }
            // Answers without a presentation may also match presented rows, by KC and time.
            if (unpresentedAnswers) for ((i, row) in rows.withIndex()) if (row.presentation != 0L)
                /**
                 * These rows are indexed twice only when some answer lacks a presentation, since
                 * only those answers search by KC.
                 */
                byPresentation.getOrPut(row.kc) { ArrayList() }.add(i)
            /**
             * Sorting makes each column ascending, which the binary search needs.
             */
            for (column in byPresentation.values) column.sort()
            val answeredRows = BooleanArray(rows.size)
            return answers.map { answer ->
                val credits = answer.kcs.mapNotNull { kc ->
                    info[kc.item]?.takeIf { item -> has(item, kc.skill) }?.let { item ->
                        // On a listening answer to a presented sentence, Reading credit counts as Listening.
                        if (!answer.listening || answer.presentation == 0L || kc.skill != Skill.Reading) kc else Kc(kc.item, Skill.Listening)
                    }
                }.distinct()
                val scored = IntArray(credits.size) { i ->
                    if (answer.presentation != 0L) {
                        // A presented answer matches the first unanswered row of the same presentation and KC.
                        val same = byIdentity[answer.presentation]?.firstOrNull { !answeredRows[it] && rows[it].kc == credits[i] }
                        // Marking the row stops a later answer from claiming it, so rows go to
                        // answers in answer order.
                        if (same != null) answeredRows[same] = true
                        same ?: -1
                    } else {
                        val column = byPresentation[credits[i]]
                        if (column == null) -1 else {
                            // Binary search for the first row no earlier than 30 minutes before the answer.
                            var low = 0
                            var high = column.size
                            while (low < high) {
                                val mid = (low + high) / 2
                                // This binary search treats each column's ascending row indices as
                                // ascending times, so rows must already be ordered by time. It
                                // finds the first row no earlier than 30 minutes (1,800,000 ms)
                                // before the answer.
                                if (rows[column[mid]].at < answer.at - 1_800_000L) low = mid + 1 else high = mid
                            }
                            // Nearest unanswered row within 30 minutes of the answer.
                            var row = -1; var distance = 1_800_001L
                            for (position in low until column.size) {
                                val index = column[position]
                                if (rows[index].at > answer.at + 1_800_000L) break
                                val gap = abs(rows[index].at - answer.at)
                                if (!answeredRows[index] && gap < distance) { row = index; distance = gap }
                            }
                            if (row >= 0) answeredRows[row] = true
                            row
                        }
                    }
                }
                // This is null when no row matched, and then the answer's own time is used.
                val earliest = scored.filter { it >= 0 }.minOfOrNull { rows[it].at }
                Answer(answer, credits, scored, earliest?.let { minOf(it, answer.at) } ?: answer.at)
            }
        }

        private class Speeds(val bySkill: Map<Skill, Double>, val perKc: Map<Kc, Double>, val atLimit: Set<Skill>)

        private fun speeds(filters: Map<Item, ItemFilter>, params: Params): Speeds {
            val totals = Skill.entries.associateWith { DoubleArray(3) }
            for (filter in filters.values) for (skill in Skill.entries) {
                val counts = filter.bySkill[skill.ordinal] ?: continue
                for (i in 0 until 3) totals.getValue(skill)[i] += counts[i]
            }
            val fitted = speedsFitted(totals)
            val bySkill = fitted.mapValues { (it.value + params.speedShift).coerceIn(-2.5, 2.5) }
            // Skills whose fitted speed reached the clamp.
            val atLimit = fitted.filter { abs(it.value) >= 2.5 }.keys
            val parts = Skill.entries.associateWith { speedsParts(totals.getValue(it)) }
            /**
             * The added 1.0 is one extra unit of weight that the per-item denominator always
             * keeps.
             */
            val weight = parts.values.sumOf { it[2] } + 1.0
            val weighted = parts.values.sumOf { it[3] }
            val perKc = HashMap<Kc, Double>()
            /**
             * This buffer is overwritten for every item and skill, so it is never read across
             * iterations.
             */
            val rest = DoubleArray(3)
            for (filter in filters.values) for (skill in Skill.entries) {
                val own = filter.bySkill[skill.ordinal] ?: continue
                val total = totals.getValue(skill)
                // Totals of the skill without this item.
                for (i in 0 until 3) rest[i] = total[i] - own[i]
                val restParts = speedsParts(rest)
                val skillParts = parts.getValue(skill)
                // Pooled speed over all skills with this skill's share taken from the rest only.
                val pooled = (weighted - skillParts[3] + restParts[3]) / (weight - skillParts[2] + restParts[2])
                val count = restParts[0]
                val precision = 2 * count
                // This reduces to (restParts[1] + pooled) / (2·count + 1), and to pooled alone
                // when count is 0. For example, count 2, restParts[1] 3 and pooled 0.5 give 3.5 /
                // 5 = 0.7.
                val speed = ((if (count > 0.0) restParts[1] / precision else 0.0) * precision + 1.0 * pooled) / (precision + 1.0)
                perKc[Kc(filter.info.item, skill)] = (speed + params.speedShift).coerceIn(-2.5, 2.5)
            }
            return Speeds(bySkill, perKc, atLimit)
        }
    }
}
