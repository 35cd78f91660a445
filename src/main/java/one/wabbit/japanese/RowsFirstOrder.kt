/*
 * Uses the wrapped comparator first; on its ties, non-negative values sort before negative ones.
 */
package one.wabbit.japanese

internal class RowsFirstOrder(private val first: Comparator<Int>) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        first.compare(a, b).let { if (it != 0) return it }
        return compareValues(a < 0, b < 0)
    }
}
