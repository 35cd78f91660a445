/*
 * Orders integer indices ascending by `LearnerModel.sweepTime` over the held rows and answers,
 * recomputing that value on every comparison.
 */
package one.wabbit.japanese

internal class SweepTimeOrder(private val rows: List<Obs>, private val answers: List<LearnerModel.Companion.Answer>) :
    Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        return compareValues(
            LearnerModel.sweepTime(rows, answers, a),
            LearnerModel.sweepTime(rows, answers, b)
        )
    }
}
