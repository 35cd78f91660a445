/*
 * Orders exposures by ascending `at` value; exposures with equal times compare as zero.
 */
package one.wabbit.japanese

internal class ExposureTimeOrder : Comparator<LearnerModel.Companion.Exposure> {
    override fun compare(o1: LearnerModel.Companion.Exposure, o2: LearnerModel.Companion.Exposure): Int {
        return compareValues(o1.at, o2.at)
    }
}
