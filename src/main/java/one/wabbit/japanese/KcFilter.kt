package one.wabbit.japanese

/** Filter state for one skill; b holds 17 prior values per entry of known. */
internal class KcFilter(val skill: Skill, start: Double, known: DoubleArray, val speed: Double) {
    /**
     * Entry i uses b[i*17] to b[i*17+16]; three known values give 51 doubles.
     */
    val b = DoubleArray(known.size * Memory.NODE)
    var information = 0.0
    var observations = 0
    var last = start
    var recalled = Double.NaN

    init {
        known.indices.forEach { Memory.prior(b, it * Memory.NODE, known[it]) }
    }
}
