package one.wabbit.japanese

/** The rates each judgment weighs one event with, and their defaults. */
data class Rates(
  val marking: Double = 0.6,
  val speechFalse: Double = 0.3,
  val articulation: Double = 0.85,
  val overrate: Double = 0.1,
  val leak: Double = 0.3,
  val catch: Double = 0.29,
  val normalization: Double = 0.15,
)
