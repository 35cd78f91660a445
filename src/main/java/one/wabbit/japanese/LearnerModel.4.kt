package one.wabbit.japanese

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sqrt
import kotlin.random.Random

class LearnerModel private constructor(
    private val info: Map<Item, ItemInfo>,
    private val filters: Map<Item, ItemFilter>,
    private val fit: Fit,
    private val rates: Rates,
    private val counts: Map<Skill, Int>,
    private val bySkill: Map<Skill, Double>,
    private val atLimit: Set<Skill>,
    private val start: Double,
    private val curve: Curve,
    private val inputs: Inputs,
    private val params: Params,
    private val now: Long,
) {
    private val understood = HashMap<Item, Double>()

    private class Inputs(
        val items: List<ItemInfo>,
        val evidence: List<Evidence>,
        val sentences: List<SentenceEvidence>,
    )

    /** Standard normal sample (Box–Muller). */
    private fun normal(random: Random): Double {
        // nextDouble() is in [0, 1), so u is in (0, 1] and ln(u) never sees zero.
        val u = 1 - random.nextDouble()
        val v = random.nextDouble()
        return sqrt(-2 * ln(u)) * cos(2 * PI * v)
    }

    internal companion object {
        /**
         * 13 grid points: index 0 uses .10, index 12 uses .95, and indexes 1 to 11 step from 1.10
         * to 3.60 by .25.
         */
        val THETA = DoubleArray(13) { skillState(if (it == 0) .10 else if (it == 12) .95 else 1.10 + .25 * (it - 1)) }
        val FLUENCY_WEIGHTS = mapOf(
            Skill.Recognition to 0.95,
            Skill.Reading to 0.7,
            Skill.Listening to 0.8,
            Skill.Speaking to 1.0,
            Skill.Recall to 1.0,
            Skill.Writing to 1.0,
            Skill.Handwriting to 1.1,
            Skill.Grammar to .75,
            Skill.ListeningGrammar to .85,
            Skill.Transform to .9,
            Skill.KanjiReading to 0.4,
            Skill.Conversation to 0.9,
        )

        /** The skills tracked per item kind. */
        private val WORD_SKILLS = listOf(
            Skill.Reading, Skill.Listening, Skill.Speaking, Skill.Writing,
            Skill.Recognition, Skill.Recall,
        )
        private val GRAMMAR_SKILLS = listOf(
            Skill.Grammar, Skill.ListeningGrammar, Skill.Transform, Skill.Conversation,
        )

        internal var BALANCE = 0.5

        /** Transfer targets of each word skill, indexed by [kanji ? 1 : 0][from.ordinal]. */
        private val TARGETS: Array<Array<List<Skill>>> = Array(2) { kanji ->
            Array(Skill.entries.size) { from ->
                WORD_SKILLS.filter {
                    // A skill never transfers to itself. Kana-only items also drop KanjiReading
                    // and Handwriting.
                    it.ordinal != from &&
                        (kanji == 1 || (it != Skill.KanjiReading && it != Skill.Handwriting))
                }
            }
        }

        private val BURSTS: Set<Signal> = emptySet()
        private val HEARD_MARKS: Set<Signal> = emptySet()

        /** Index of the [THETA] grid point closest to [d]. */
        private fun fluencyNearest(d: Double): Int =
            Math.round((d - THETA[0]) / (THETA[1] - THETA[0])).toInt().coerceIn(0, THETA.size - 1)

        private class Answer(
            val sentence: SentenceEvidence,
            val kcs: List<Kc>,
            val rows: IntArray,
            val at: Long,
        )

        private interface Nodes {
            fun factor(n: Int): Double

            val logPrior: DoubleArray

            val size: Int

            fun known(fit: Fit, kc: Kc, info: ItemInfo): DoubleArray

            fun offset(n: Int, speed: Double): Double

            fun speed(kc: Kc): Double
        }

        private class Speeds(
            val bySkill: Map<Skill, Double>,
            val perKc: Map<Kc, Double>,
            val atLimit: Set<Skill>,
        )

        fun primary(kind: Item.Kind): Skill = if (kind == Item.Kind.Word) Skill.Reading else Skill.Grammar
        fun skills(kind: Item.Kind): List<Skill> = if (kind == Item.Kind.Word) WORD_SKILLS else GRAMMAR_SKILLS

        /** The item kind's skills that apply to this item; kanji-only skills need kanji. */
        fun skills(item: ItemInfo): List<Skill> = skills(item.item.kind).filter { has(item, it) }

        private fun has(item: ItemInfo, skill: Skill) = skill in skills(item.item.kind) &&
            (item.kanji || (skill != Skill.KanjiReading && skill != Skill.Handwriting))

        /**
         * Skills missing from FLUENCY_WEIGHTS fall back to these defaults.
         */
        fun weight(skill: Skill): Double = FLUENCY_WEIGHTS[skill]
            ?: if (skill == Skill.KanjiReading) .15 else .25

        private fun transfers(from: Skill, item: ItemInfo): List<Skill> =
            if (item.item.kind != Item.Kind.Word) emptyList() else TARGETS[if (item.kanji) 1 else 0][from.ordinal]

        fun build(
            items: List<ItemInfo>,
            evidence: List<Evidence>,
            sentences: List<SentenceEvidence>,
            now: Long,
        ): LearnerModel = build(items, evidence, sentences, now, Params())

        internal fun build(
            items: List<ItemInfo>,
            evidence: List<Evidence>,
            sentences: List<SentenceEvidence>,
            now: Long,
            params: Params,
        ): LearnerModel {
            // A repeated Item keeps its first position but takes the last ItemInfo.
            val info = LinkedHashMap<Item, ItemInfo>(items.size * 2)
            for (item in items) info[item.item] = item
            // Presentations that were played aloud during listening sentences.
            val heard = sentences.filter { it.listening && it.presentation != 0L }.mapTo(HashSet()) { it.presentation }
            val rows = observations(info, evidence, heard)
            val answers = sentences.sortedBy { it.at }
            // Rows are already time-sorted, so both firsts are earliest. With no rows and no
            // answers, start falls back to now.
            val first = listOfNotNull(rows.firstOrNull()?.at, answers.firstOrNull()?.at).minOrNull()
            // Milliseconds to days.
            val start = (first ?: now) / 86_400_000.0
            val matched = match(info, rows, answers)
            val fit = abilities(info, rows, matched, start, params)
            val curve = Curve.of(MemoryScheduler.weights[20] * params.decayScale)
            val rates = Rates(
                fit.marking, fit.speechFalse,
                leak = (params.leakShift + 0.3).coerceIn(0.05, 0.8),
                normalization = params.normalization,
            )
            val collector = Collector()
            // The first pass only feeds the collector. The rates and speeds it yields are needed
            // before the second pass, which records nothing.
            val initial = sweep(info, rows, matched, start, fit, rates, params, SpeedNodes, curve, collector)
            val tuned = collector.rates(rates, params)
            val speeds = speeds(initial, params)
            val filters = sweep(
                info, rows, matched, start, fit, tuned, params,
                FactorNodes(speeds.perKc, speeds.bySkill), curve, null,
            )
            // Counted after remapping, so kana-only KanjiReading evidence counts under Speaking.
            val counts = Skill.entries.associateWith { skill -> rows.count { it.kc.skill == skill } }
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
            val kept = ArrayList<Evidence>(evidence.size)
            for (e in evidence) {
                // Evidence for unknown items or for skills the item kind does not track is
                // dropped.
                val item = info[e.kc.item] ?: continue
                if (e.kc.skill !in skills(e.kc.item.kind)) continue
                // The kana-only KanjiReading case is remapped before the has() check, which would
                // otherwise drop it.
                val skill = if (e.kc.skill == Skill.KanjiReading && !item.kanji) {
                    Skill.Speaking
                } else {
                    if (!has(item, e.kc.skill)) continue
                    if (e.kc.skill == Skill.Reading && e.presentation != 0L &&
                        e.presentation in heard && e.signal in HEARD_MARKS
                    ) Skill.Listening else e.kc.skill
                }
                kept.add(if (skill != e.kc.skill) e.copy(kc = Kc(e.kc.item, skill)) else e)
            }
            // The tie-breaking keys keep the row order deterministic for evidence with equal
            // timestamps.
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
            // Holds the latest burst row per KC. Non-burst rows in between do not clear it, so a
            // burst can still merge across them.
            val open = HashMap<Kc, Obs>()
            for (e in kept) {
                if (e.signal in BURSTS) {
                    val last = open[e.kc]
                    // Same presentation, or within ten minutes when there is none.
                    if (last != null && last.signal == e.signal && last.presentation == e.presentation &&
                        (e.presentation != 0L || e.at - last.at <= 600_000L)
                    ) {
                        // takes counts the merged repeats, and the row is correct if any take was
                        // correct.
                        last.takes++
                        last.correct = last.correct || e.correct
                        continue
                    }
                    // A burst row's ten-minute window is measured from its first take, because
                    // last.at is never moved forward. Takes at 0, 5 and 12 minutes with no
                    // presentation make two rows: 0+5, then 12.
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

        private fun channel(o: Obs, info: ItemInfo, rates: Rates, speaking: Double = 0.5): Channel =
            Memory.channel(
                o.kc.skill, o.signal, o.rating, o.correct, rates.marking, info.recognition, o.takes,
                rates.speechFalse, o.aided, rates.articulation, rates.overrate, rates.normalization, speaking,
            )

        private fun understood(b: DoubleArray, r: DoubleArray, guess: Double): Double {
            val recalled = Memory.recalled(b, 0, r)
            // The guess covers only the unrecalled share. For example, recalled 0.6 with guess
            // 0.25 gives 0.6 + 0.4 × 0.25 = 0.7.
            return recalled + (1 - recalled) * guess
        }
    }

    private class Aggregate(
        val mean: Double,
        val now: Double,
        val means: DoubleArray,
        val sds: DoubleArray,
        val posterior: DoubleArray,
    ) {
        /**
         * A posterior-weighted sum over the grid points, each term using that point's mean and sd.
         * Every sd must be nonzero.
         */
        fun cdf(x: Double): Double {
            var acc = 0.0
            for (m in THETA.indices) {
                acc += posterior[m] * phi((x - means[m]) / sds[m])
            }
            return acc
        }
    }

    private class Collapsed(
        val b: DoubleArray,
        val last: Double,
        val u: Double,
    )

}
