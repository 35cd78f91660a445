package one.wabbit.japanese

/**
 * A credible interval: [mean] with [low]/[high] bounds, in the units of the estimate.
 */
data class Interval(val mean: Double, val low: Double, val high: Double)
