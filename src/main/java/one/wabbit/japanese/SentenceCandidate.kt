/*
 * Pairs a sentence id and activity with five Double values; seconds defaults to zero.
 */
package one.wabbit.japanese

data class SentenceCandidate(
  val id: String,
  val activity: Activity,
  val readiness: Double,
  val gain: Double,
  val information: Double,
  val score: Double,
  val seconds: Double = 0.0,
)
