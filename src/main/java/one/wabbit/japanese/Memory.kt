package one.wabbit.japanese

import org.json.JSONObject
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow

/**
 * Per-item belief over discrete memory states, kept in blocks of [NODE] doubles.
 * Slot 0 holds the never-learned mass, slots 1 until [STATES] hold log2-stability
 * bands, [DORMANT] holds the mass that was forgotten and [DORMANT_AT] the
 * mass-weighted band it was forgotten from. An observation is a forward step:
 * each state's mass is weighted by the likelihood of the outcome, moved to its
 * new stability band and the belief is normalised.
 */
object Memory {
    /**
     * Index 15 holds the dormant mass and 16 its band, so one block spans 17 doubles.
     */
    const val STATES = 15
    const val NODE = STATES + 2
    const val DORMANT = NODE - 2
    const val DORMANT_AT = NODE - 1

    const val DAY = 8.64e7                 // milliseconds
    const val HORIZON_DAYS = 30.0

    private const val GROWTH_STEPS = 64

    const val ARTICULATION = 0.85
    const val OVERRATE = 0.10
    const val NORMALIZATION = 0.15
    private const val PRONOUNCE_LEARN = 0.15
    private const val PRONOUNCE_GROWTH = 0.30
    private const val WORDINGS = 0.10
    private const val GRAMMAR_MARKING = 0.40   // share of the marking evidence that counts for grammar
    private const val LATE_FALSE_MARK = 2.0    // false-mark multiplier for marks made after the answer was revealed
    private const val UNFAMILIAR = 0.85
    private const val LOOKUP_HIT = 0.15
    private const val LOOKUP_FA = 0.35
    private const val TAKE_CORRELATION = 0.3   // each take after the first counts as this share of an independent one
    private const val RECOGNISED = 0.94        // share of recognition that hears the answer right
    private const val FALSE_MARK = 1.0 / 30.0
    const val SPEECH_FALSE = 0.30
    private const val AIDED = 0.40             // Reading guess when aided: 1 - (1 - guess) * (1 - AIDED)

    /**
     * Band i has stability STABILITY[i - 1]: band 1 is 0.1, band 9 is 25.6 and band 14 is 819.2.
     */
    val STABILITY = DoubleArray(STATES - 1) { 2.0.pow(it) * 0.1 }
    private val weights = MemoryScheduler.weights
    private val LN2 = ln(2.0)
    val FIRST = weights[0]
    /**
     * Position in deposit coordinates, log2(S / 0.1), where 0 is band 1 and 13 is band 14.
     */
    private val FIRST_AT = ln(FIRST / 0.1) / LN2
    /**
     * STABILITY[8] is 25.6, so these are bands 9 to 14, six bands.
     */
    val KNOWN_BEFORE = (1 until STATES).filter { STABILITY[it - 1] >= 25.6 }

    // per-state powers and logs of stability used by the review step
    private val SPOW = DoubleArray(STATES) { if (it == 0) 0.0 else STABILITY[it - 1].pow(-weights[9]) }
    private val LOG_SPLUS = DoubleArray(STATES) { if (it == 0) 0.0 else ln((STABILITY[it - 1] + 1.0).pow(weights[13]) - 1.0) }
    /**
     * Log of the largest stability a failure may leave, ln S - w17 * w18; lapsedAt applies the
     * same cap.
     */
    private val LOG_CAP = DoubleArray(STATES) { if (it == 0) 0.0 else ln(STABILITY[it - 1]) - weights[17] * weights[18] }
    private val LOG_FLOOR = ln(STABILITY[0])
    private val EXP_W8 = exp(weights[8])
    private val LOG_W11 = ln(weights[11])

    // band reached by a review less than a day after the last one, per grade and state
    private val SHORT = Array(5) { grade ->
        DoubleArray(STATES) { i ->
            if (i != 0 && grade != 0) {
                var factor = exp(weights[17] * (grade - 3 + weights[18])) * STABILITY[i - 1].pow(-weights[19])
                // A passing grade never lowers stability on a same-day review.
                if (grade >= 3) factor = maxOf(factor, 1.0)
                (i - 1) + ln(factor) / LN2
            } else 0.0
        }
    }

    // band reached by grown recalled mass, per state and recall step
    private val TRANSFER_GROWTH = Array(STATES) { f ->
        DoubleArray(GROWTH_STEPS + 1) { j ->
            if (f == 0) 0.0
            else (f - 1) + ln(1.0 + EXP_W8 * 6.0 * weights[15] *
                STABILITY[f - 1].pow(-weights[9]) * (exp(weights[10] * (1.0 - j.toDouble() / GROWTH_STEPS)) - 1.0)) / LN2
        }
    }

    // log stability after relearning from a band, tabulated over bands so a step looks it up
    private val LAPSE_AT = Table.of(0.0, STATES - 2.0, 0.01) { f ->
        val s = STABILITY[0] * 2.0.pow(f)
        // Adds the full w14 term, as for recall 0, because dormant mass is treated as fully
        // forgotten.
        ln((s + 1.0).pow(weights[13]) - 1.0) + weights[14]
    }
    /**
     * Relapse bound for a fixed difficulty of 5, used when no review supplies one.
     */
    private val LOG_LAPSE_5 = LOG_W11 - weights[12] * ln(5.0)

    private val GUESS = mapOf(
        Skill.Reading to 0.15,
        Skill.Grammar to 0.30,
        Skill.Listening to 0.15,
        Skill.Spelling to 0.05,
        Skill.Speaking to 0.0,
        Skill.Handwriting to 0.0,
        Skill.KanjiReading to 0.10,
    )

    // working buffers for one pass: recall and redated band per state, and the next belief
    class Scratch(var curve: Curve = Curve.DEFAULT, var growth: Double = 1.0) {
        var days = 0.0
        var retrieved = 0.0
        val r = DoubleArray(STATES)
        val g = DoubleArray(STATES)
        val redated = DoubleArray(STATES)
        val next = DoubleArray(STATES)
    }

    fun recalled(b: DoubleArray, off: Int, r: DoubleArray): Double {
        var sum = 0.0
        for (i in 1 until STATES) sum += b[off + i] * r[i]
        return sum
    }

    fun prior(b: DoubleArray, off: Int, known: Double) {
        for (i in 0 until NODE) b[off + i] = 0.0
        b[off] = 1 - known
        for (k in KNOWN_BEFORE) b[off + k] = known / KNOWN_BEFORE.size
    }

    // read-only on the belief: only the scratch fills.
    fun prepare(days: Double, s: Scratch) {
        s.days = maxOf(0.0, days)
        s.curve.recalls(s.days, s.r)
        for (i in 1 until STATES) s.g[i] = exp(weights[10] * (1.0 - s.r[i])) - 1.0
    }

    fun age(days: Double, s: Scratch) {
        s.days = maxOf(0.0, days)
        s.curve.recalls(s.days, s.r)
        s.curve.redated(s.days, s.redated)
    }

    // one review: moves each state's mass by the outcome's likelihood to its new band
    // and normalises; returns the probability of the outcome.
    fun observe(b: DoubleArray, off: Int, c: Channel, u: Double, speed: Double, s: Scratch): Double {
        val d = Factor.difficulty(u)
        // 11 - d is the difficulty-dependent growth scale; c.growth and s.growth scale it further.
        val start = EXP_W8 * (11 - d) * c.growth * s.growth
        val lapseAt = LOG_W11 - weights[12] * ln(d)
        val t = sigmoid(c.logitLearn + u + speed)
        val miss = c.miss
        // Under a day, bands come from the SHORT table instead of the recall-based growth.
        val short = s.days < 1.0
        val r = s.r
        val next = s.next
        next.fill(0.0)
        // Accumulates the total likelihood of the outcome, which becomes the normaliser and the
        // return value.
        var likelihood = b[off] * miss
        next[0] = b[off] * miss * (1.0 - t)
        deposit(next, FIRST_AT, b[off] * miss * t)
        var success = 0.0
        for (i in 1 until STATES) {
            if (b[off + i] <= 0.0) continue
            val outRecalled = b[off + i] * r[i] * c.hit
            val outFalse = b[off + i] * (1.0 - r[i]) * miss
            if (short) {
                // c.grade indexes SHORT, which has rows 0 to 4; row 0 is all zero.
                deposit(next, SHORT[c.grade][i], outRecalled)
                // A failed same-day review always uses the grade-1 row.
                deposit(next, SHORT[1][i], outFalse)
            } else {
                deposit(next, i - 1 + ln(1.0 + SPOW[i] * start * s.g[i]) / LN2, outRecalled)
                // Converts a log stability to deposit coordinates: (ln S - ln 0.1) / ln 2.
                deposit(next, (minOf(LOG_SPLUS[i] + lapseAt + weights[14] * (1.0 - r[i]), LOG_CAP[i]) - LOG_FLOOR) / LN2, outFalse)
            }
            likelihood += outRecalled + outFalse
            success += outRecalled
        }
        // Dormant mass can only produce the outcome by not recalling, so it is weighted like
        // unrecalled mass.
        if (b[off + DORMANT] * miss > 0.0) {
            deposit(next, lapsedAt(b[off + DORMANT_AT], lapseAt), b[off + DORMANT] * miss)
            likelihood += b[off + DORMANT] * miss
        }
        // next is a separate buffer because states are still being read from b while next is
        // filled; dividing by the outcome probability gives the posterior.
        for (i in 0 until STATES) b[off + i] = next[i] / likelihood
        // All dormant mass now lives in the bands, so the pool and its band are cleared.
        b[off + DORMANT] = 0.0            // the dormant mass was redeposited above
        b[off + DORMANT_AT] = 0.0
        // Share of the posterior that came through recall.
        s.retrieved = success / likelihood
        return likelihood
    }

    // reweights the belief by an outcome's likelihood given recall, with a guess floor;
    // returns the normaliser.
    fun weigh(b: DoubleArray, off: Int, r: DoubleArray, guess: Double, l1: Double, l0: Double): Double {
        var sum = 0.0
        for (i in 0 until STATES) {
            // Probability of the outcome's success side in state i: recalled, or not recalled but
            // guessed.
            val q = r[i] + (1.0 - r[i]) * guess
            b[off + i] *= q * l1 + (1.0 - q) * l0
            sum += b[off + i]
        }
        // Dormant mass can only guess.
        b[off + DORMANT] *= guess * l1 + (1.0 - guess) * l0
        sum += b[off + DORMANT]
        for (i in 0 until STATES) b[off + i] /= sum
        b[off + DORMANT] /= sum
        return sum
    }

    // days without review: recalled mass is redated and partly grown, forgotten mass
    // joins the dormant pool, and `learn` of the never-learned mass enters at the first band.
    fun transfer(b: DoubleArray, off: Int, learn: Double, grow: Double, s: Scratch) {
        val r = s.r
        val next = s.next
        val growth = if (s.days < 1.0) 0.0 else grow
        next.fill(0.0)
        var rest = 0.0           // forgotten mass and its band-weighted sum
        var restAt = 0.0
        for (i in 1 until STATES) {
            if (b[off + i] <= 0.0) continue
            // The recalled share is b * r; the lost share joins the dormant pool.
            val recalled = b[off + i] * r[i]
            val lost = b[off + i] - recalled
            rest += lost
            restAt += lost * (i - 1)
            // Without growth, all recalled mass only moves to its redated band.
            deposit(next, s.redated[i], (1 - growth) * recalled)
            if (growth <= 0.0) continue
            val f = r[i] * GROWTH_STEPS
            // The cap keeps j + 1 within the table: r = 1 gives f = 64, j = 63 and weight 1 on
            // entry 64.
            val j = minOf(f.toInt(), GROWTH_STEPS - 1)
            // Linear interpolation in recall; r = 0.9 gives f = 57.6 and weights 0.4 and 0.6 on
            // entries 57 and 58.
            val grown = TRANSFER_GROWTH[i][j].let { it + (f - j) * (TRANSFER_GROWTH[i][j + 1] - it) }
            // Growth never places mass below its redated band.
            deposit(next, maxOf(s.redated[i], grown), recalled * growth)
        }
        // learn must lie in [0, 1] so that next[0] stays non-negative.
        val passed = b[off] * learn      // never-learned mass that is learned now
        next[0] = b[off] - passed
        deposit(next, FIRST_AT, passed)
        var lapsed = b[off + DORMANT]
        if (lapsed > 0.0 && growth > 0.0) {
            // Only the grown share of dormant mass is relearned, at the fixed difficulty of 5.
            deposit(next, lapsedAt(b[off + DORMANT_AT], LOG_LAPSE_5), lapsed * growth)
            lapsed *= 1 - growth
        }
        // The dormant band becomes the mass-weighted mean of the remaining pool and the newly lost
        // bands; skipped when nothing is lost.
        if (rest > 0.0) b[off + DORMANT_AT] = (b[off + DORMANT_AT] * lapsed + restAt) / (lapsed + rest)
        b[off + DORMANT] = lapsed + rest
        // Written last because the loop above reads b.
        for (i in 0 until STATES) b[off + i] = next[i]
    }

    // band where dormant mass lands when relearned, capped by the band it was forgotten from.
    private fun lapsedAt(at: Double, logLapse: Double): Double =
        (minOf(logLapse + LAPSE_AT.at(at), LOG_FLOOR + at * LN2 - weights[17] * weights[18]) - LOG_FLOOR) / LN2

    // linear deposit on the log-stability lattice, placed on its bracketing states.
    private fun deposit(next: DoubleArray, x: Double, mass: Double) {
        // Mass splits linearly between bands floor(x) + 1 and floor(x) + 2: x = 2.25 puts 0.75 on
        // band 3 and 0.25 on band 4.
        val e = x.coerceIn(0.0, STATES - 2.0)
        // At x = 13 this gives i = 12 and w = 1, so all mass lands on band 14; band 0 is never
        // touched.
        val i = minOf(e.toInt(), STATES - 3)
        val w = e - i
        next[i + 1] += mass * (1 - w)
        next[i + 2] += mass * w
    }

    // likelihood channel for one observed signal.
    fun channel(skill: Skill, signal: Signal, rating: Int = 0, correct: Boolean = false,
                marking: Double = 0.6, recognition: Double = 0.8, takes: Int = 1,
                speechFalse: Double = SPEECH_FALSE, aided: Boolean = false,
                articulation: Double = ARTICULATION, overrate: Double = OVERRATE,
                normalization: Double = NORMALIZATION, speaking: Double = 0.5): Channel {
        val g = guess(skill, aided)
        val learn = weights[15]
        val grow = weights[16]
        // grammar takes only part of the marking evidence
        val effMark = when (skill) {
            Skill.Grammar -> GRAMMAR_MARKING * marking
            else -> marking
        }
        // several takes: compose the channel of a single correct take
        if (takes > 1) {
            // The single take is built as correct, and burst flips it when the answer is wrong.
            return burst(channel(skill, signal, rating, true, marking, recognition, 1, speechFalse, aided, articulation, overrate, normalization, speaking),
                takes, correct)
        }
        val speech = Speech(recognition, speechFalse, normalization)
        return when (signal) {
            Signal.Unmarked -> Channel(1 - FALSE_MARK * marking, 1 - marking, g, 0.10, learn, 3)
            Signal.Marked -> Channel(FALSE_MARK * marking, marking, g, 0.50, 1.0, 3)
            Signal.MarkedAfterReveal -> Channel(LATE_FALSE_MARK * FALSE_MARK * effMark, effMark, g, 0.50, 1.0, 3)
            Signal.LookedUp -> Channel(LOOKUP_HIT, LOOKUP_FA, g, 0.30, learn, 3)
            Signal.Rated -> when {
                rating <= 1 -> Channel(0.05, 1 - overrate, g, 0.50, 1.0, 3)
                else -> {
                    val rateGrowth = when (rating) {
                        2 -> learn
                        4 -> grow
                        else -> 1.0
                    }
                    Channel(0.95, overrate, g, 0.50, rateGrowth, rating.coerceIn(2, 4))
                }
            }
            Signal.GrammarSeen -> {
                Channel(1 - effMark * FALSE_MARK, 1 - effMark, g, 0.10, learn, 3)
            }
            Signal.GrammarUnclear -> Channel(effMark * FALSE_MARK, effMark, g, 0.40, learn, 3)
            // kanji readings: articulation scaled up by the speaking level
            Signal.ReadAloud, Signal.Spoken ->
                if (skill == Skill.KanjiReading) speech.channel(((1 - ARTICULATION) * speaking + ARTICULATION) * articulation, 0.0, correct, g, 0.30, 1.0)
                else speech.pronounce(articulation, correct, g)
            Signal.SpokenFromMeaning -> Speech(recognition, speechFalse, normalization + WORDINGS)
                .channel(articulation, 0.0, correct, g, 0.40, 1.0)
            Signal.Heard -> if (correct) Channel(0.92, 0.25, g, 0.40, learn, 3)
                else Channel(0.08, 0.75, g, 0.40, learn, 3)
            Signal.Written -> if (correct) Channel(0.90, 0.20, g, 0.40, learn, 3)
                else Channel(0.10, 0.80, g, 0.40, learn, 3)
        }
    }

    // composes several takes: all takes must miss, each take after the first
    // counting TAKE_CORRELATION of an independent one
    fun burst(one: Channel, takes: Int, correct: Boolean): Channel =
        if (takes <= 1) {
            if (correct) one else Channel(1 - one.hit, 1 - one.fa, one.guess, one.learn, one.growth, one.grade)
        } else {
            // 3 takes give effectiveTakes = 1.6, so a hit of 0.8 becomes 1 - 0.2^1.6, about 0.924.
            val effectiveTakes = 1 + (takes - 1) * TAKE_CORRELATION
            val missed = (1 - one.hit).pow(effectiveTakes)
            val rejected = (1 - one.fa).pow(effectiveTakes)
            if (correct) Channel(1 - missed, 1 - rejected, one.guess, one.learn, one.growth, one.grade)
            else Channel(missed, rejected, one.guess, one.learn, one.growth, one.grade)
        }
    fun guess(skill: Skill): Double = GUESS.getValue(skill)
    fun guess(skill: Skill, aided: Boolean): Double {
        val g = guess(skill)
        // Reading's 0.15 becomes 1 - 0.85 * 0.6 = 0.49.
        return if (aided && skill == Skill.Reading) 1 - (1 - g) * (1 - AIDED) else g
    }

    fun sigmoid(x: Double): Double = 1.0 / (1.0 + exp(-x))

    // spoken answers: how often speech is heard right and how often a mismatch is repaired
    class Speech(recognition: Double, speechFalse: Double, normalization: Double) {
        private val rho = recognition.coerceIn(0.02, 1.0)
        val heard = RECOGNISED * rho
        // Recognition 0.8, speechFalse 0.3 and normalization 0.15 give 1 - 0.7 * 0.88 = 0.384.
        val repaired = 1 - (1 - minOf(speechFalse * rho / 0.8, 0.9 * rho)) * (1 - normalization.coerceIn(0.0, 1.0) * rho)

        fun match(said: Double): Double = heard * said + (1 - said) * repaired

        fun channel(ifUnderstood: Double, ifNot: Double, correct: Boolean, guess: Double, learn: Double, growth: Double): Channel {
            val understood = match(ifUnderstood)
            val notUnderstood = match(ifNot)
            return if (correct) Channel(understood, notUnderstood, guess, learn, growth, 3)
            else Channel(1 - understood, 1 - notUnderstood, guess, learn, growth, 3)
        }

        fun pronounce(articulation: Double, correct: Boolean, guess: Double = 0.0): Channel =
            channel(articulation, articulation * UNFAMILIAR, correct, guess, PRONOUNCE_LEARN, PRONOUNCE_GROWTH)

        fun message(articulation: Double, kanji: Double, correct: Boolean): Channel {
            val other = 1 - kanji
            // The share not covered by kanji counts only as repaired mismatches.
            val hit = match(articulation) * kanji + repaired * other
            val fa = match(UNFAMILIAR * articulation) * kanji + other * repaired
            return if (correct) Channel(hit, fa, 0.0, PRONOUNCE_LEARN, PRONOUNCE_GROWTH, 3)
            else Channel(1 - hit, 1 - fa, 0.0, PRONOUNCE_LEARN, PRONOUNCE_GROWTH, 3)
        }
    }
}

fun MemoryCard.toJson(): String = JSONObject().apply {
    put("key", key); put("kind", kind); put("label", label); put("identity", identity)
    put("sourceLesson", sourceLesson); put("lastLesson", lastLesson)
    put("stability", stability); put("difficulty", difficulty); put("state", state)
    put("lastReview", lastReview); put("dueAt", dueAt); put("reviews", reviews)
    put("lapses", lapses); put("deferredUntil", deferredUntil)
}.toString()

/**
 * deferredUntil is read with optLong, so JSON without it loads as 0. Every other field is
 * required, and a missing one throws.
 */
fun memoryCardFromJson(text: String): MemoryCard = JSONObject(text).run {
    MemoryCard(
        getString("key"), getString("kind"), getString("label"), getString("identity"),
        getString("sourceLesson"), getString("lastLesson"), getDouble("stability"),
        getDouble("difficulty"), getInt("state"), getLong("lastReview"), getLong("dueAt"),
        getInt("reviews"), getInt("lapses"), optLong("deferredUntil")
    )
}
