/*
 * prior returns a Kc's own stored array, else the skill's Table read at each Factor.U point minus
 * slope times item difficulty; a missing skill throws.
 */
package one.wabbit.japanese

internal class Fit(
    val ability: Map<Skill, DoubleArray>,
    val known: Map<Skill, Table>,
    val own: Map<Kc, DoubleArray>,
    val marking: Double,
    val speechFalse: Double,
    val slope: Double,
) {
    fun prior(kc: Kc, info: ItemInfo): DoubleArray =
        own[kc] ?: DoubleArray(Factor.SIZE) { i ->
            known.getValue(kc.skill).at(Factor.U[i] - slope * info.difficulty)
        }
}
