/*
 * Records whether kcs were understood at time at; presentation defaults to 0, flags to false.
 */
package one.wabbit.japanese

data class SentenceEvidence(
  val at: Long,
  val kcs: List<Kc>,
  val understood: Boolean,
  val presentation: Long = 0,
  val returning: Boolean = false,
  val aided: Boolean = false,
  val listening: Boolean = false,
  val corrected: Boolean = false,
)
