/*
 * Orders scored plan entries by their Double score, highest first, by swapping compareTo's
 * arguments.
 */
package one.wabbit.japanese

internal class FirstDescendingComparator : Comparator<Pair<Double, PlanEntry>> {
    override fun compare(a: Pair<Double, PlanEntry>, b: Pair<Double, PlanEntry>): Int =
        b.first.compareTo(a.first)
}
