package one.wabbit.japanese

/** An item estimate together with its scoring. */
data class Candidate(
    val estimate: ItemEstimate,
    val gain: Double,
    val information: Double,
    val score: Double,
    val seconds: Double = 10.0
)
