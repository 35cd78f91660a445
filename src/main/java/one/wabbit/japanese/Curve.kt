package one.wabbit.japanese

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow

/**
 * The fitted retention curve.
 *
 * R(t) = (1 + (0.9^(-1/decay) - 1) * t / s)^(-decay)
 *
 * so R(s, s) = 0.9: stability is the day retention falls to 0.9. The free parameter is the decay only.
 */
class Curve private constructor(val decay: Double) {
    /** 0.9^(-1/decay) - 1, the curve's time-scale factor. */
    private val factor = 0.9.pow(-1.0 / decay) - 1

    /** Retention tabulated against y = ln(days / stability), so dense queries skip the pow. */
    private val recallTable = Table.of(-30.0, 20.0, 0.005) { y -> (1 + factor * exp(y)).pow(-decay) }

    /** log2(1 + factor * e^y), tabulated against y = ln(days / stability). */
    private val redate = Table.of(-30.0, 20.0, 0.005) { y -> ln(1 + factor * exp(y)) / LN2 }

    /** Retention [days] after a review, for a card of the given [stability]. */
    fun recall(days: Double, stability: Double): Double {
        // No elapsed time, or negative time, reads as full retention and skips the pow.
        if (days <= 0.0) return 1.0
        return (1.0 + factor * days / stability).pow(-decay)
    }

    /** Retention at y = ln(days / stability), read from the table. */
    fun at(y: Double): Double = recallTable.at(y)

    /**
     * Fills [out] with the retention after [days] for each of Memory's stability levels 1..14;
     * index 0 is always 0.
     */
    fun recalls(days: Double, out: DoubleArray) {
        out[0] = 0.0
        if (days <= 0.0) {
            for (i in 1..14) out[i] = 1.0
            return
        }
        // Each level doubles the stability, so it shifts y down by ln 2.
        val y = ln(days / Memory.STABILITY[0])
        // Level i has stability STABILITY[0] * 2^(i-1). The table spans y from -30 to 20 in steps
        // of 0.005.
        for (i in 1..14) out[i] = recallTable.at(y - LN2 * (i - 1))
    }

    /**
     * Fills [out] with the level each index 1..14 lands on after [days]: its own level plus
     * log2(1 + factor * days / stability).
     */
    fun redated(days: Double, out: DoubleArray) {
        if (days <= 0.0) {
            // With no time passed, each index stays on its own level i-1. Unlike recalls, out[0]
            // is left untouched.
            for (i in 1..14) out[i] = (i - 1).toDouble()
            return
        }
        val y = ln(days / Memory.STABILITY[0])
        // For example, if factor * days / stability is 3 at level 4, then log2(4) = 2 and the card
        // lands on 3 + 2 = 5.
        for (i in 1..14) out[i] = (i - 1) + redate.at(y - LN2 * (i - 1))
    }

    /** Mean retention after [days] over Memory's KNOWN_BEFORE levels. */
    fun knownBefore(days: Double): Double = Memory.KNOWN_BEFORE.sumOf { recall(days, Memory.STABILITY[it - 1]) } /
        Memory.KNOWN_BEFORE.size

    companion object {
        private val LN2 = ln(2.0)

        /**
         * Declared before DEFAULT because companion properties initialise in order and of() reads
         * the cache.
         */
        private val cache = HashMap<Long, Curve>()

        val DEFAULT = of(MemoryScheduler.weights[20])

        /** The curve for [decay], rounded to hundredths and at least 0.05; cached. */
        fun of(decay: Double): Curve = synchronized(cache) {
            // For example, decay 0.237 keys to 24 and builds decay 0.24. Decay 0.01 keys to 1,
            // raised to 5, so decay 0.05. Decays that round alike share one instance.
            val key = Math.round(decay * 100).coerceAtLeast(5L)
            cache.getOrPut(key) { Curve(key / 100.0) }
        }
    }

}
