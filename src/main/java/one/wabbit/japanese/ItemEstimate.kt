package one.wabbit.japanese

/** The estimate for one item under a KC; [direct] defaults to whether there were any observations. */
data class ItemEstimate(
    val kc: Kc,
    val info: ItemInfo,
    val knowNow: Double,
    val mastered: Double,
    val observations: Int,
    val direct: Boolean = observations > 0,
)
