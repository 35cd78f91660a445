package one.wabbit.japanese

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

// Three-point Gauss–Hermite grid for an ability distributed Normal(0, SD²)
object Factor {
    const val SD = 0.8
    const val SIZE = 3

    /**
     * Nodes are 0 and ±√3·SD (about ±1.386), with weights 1/6, 2/3 and 1/6, which sum to 1.
     */
    val U = doubleArrayOf(-sqrt(3.0) * SD, 0.0, sqrt(3.0) * SD)
    val PRIOR = doubleArrayOf(1.0 / 6, 2.0 / 3, 1.0 / 6)
    val LOG_PRIOR = DoubleArray(SIZE) { i -> ln(PRIOR[i]) }

    // Maps an ability value onto the 1..10 difficulty scale
    fun difficulty(u: Double): Double = (5.0 - u * 2.0).coerceIn(1.0, 10.0)

    // Normalises log-weights into probabilities, shifting by the maximum to avoid overflow
    fun weights(log: DoubleArray): DoubleArray {
        // An empty array throws here.
        val max = log.max()
        // The largest term becomes exp(0) = 1, so the sum is at least 1.
        val weights = DoubleArray(log.size) { i -> exp(log[i] - max) }
        val sum = weights.sum()
        for (i in weights.indices) {
            weights[i] /= sum
        }
        return weights
    }
}
