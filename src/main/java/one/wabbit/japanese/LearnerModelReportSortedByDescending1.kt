package one.wabbit.japanese

import java.util.Comparator

/**
 * Orders estimates by mastered, highest first.
 */
class LearnerModelReportSortedByDescending1 : Comparator<ItemEstimate> {
    override fun compare(a: ItemEstimate, b: ItemEstimate): Int {
        return compareValues(b.mastered, a.mastered)
    }
}
