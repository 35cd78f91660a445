/*
 * Holds tuning values whose defaults leave scales at 1.0 and shifts or tilts at 0.0, with transfer
 * starting at 0.2.
 */
package one.wabbit.japanese

class Params(
    val transfer: Double = 0.2,
    val transferGrowth: Double = 0.05,
    val speedShift: Double = 0.0,
    val markingTilt: Double = 0.0,
    val leakShift: Double = 0.0,
    val decayScale: Double = 1.0,
    val growthScale: Double = 1.0,
    val speechShift: Double = 0.0,
    val offsetShift: Double = 0.0,
    val normalization: Double = 0.15,
)
