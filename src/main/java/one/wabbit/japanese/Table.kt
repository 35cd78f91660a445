package one.wabbit.japanese

/** Precomputed 1-D lookup table (linear interpolation). */
class Table(private val lo: Double, private val step: Double, private val values: DoubleArray) {
    fun at(x: Double): Double {
        // Clamping just under the last index keeps i + 1 in range, so x outside the table gives
        // the end values and values needs at least two entries. For example, lo 0, step 0.5, x
        // 0.75 gives u 1.5, an even mix of values[1] and values[2].
        val u = ((x - lo) / step).coerceIn(0.0, values.size - 1.000001)
        val i = u.toInt()
        val f = u - i
        return values[i] * (1 - f) + values[i + 1] * f
    }
    companion object {
        fun of(lo: Double, hi: Double, step: Double, f: (Double) -> Double): Table {
            // toInt truncates, so 0..1 with step 0.25 gives 5 points; the small allowance keeps a
            // quotient that computes just under a whole number, such as 0.3 / 0.1, from losing hi.
            val n = ((hi - lo) / step + 1e-9).toInt() + 1
            return Table(lo, step, DoubleArray(n) { f(lo + it * step) })
        }
    }
}
