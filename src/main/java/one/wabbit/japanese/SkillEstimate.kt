package one.wabbit.japanese

/**
 * Mastered, low and high are Doubles, so word counts can be fractional. Equality compares all
 * seven fields.
 */
data class SkillEstimate(
  val skill: Skill,
  /** Point estimate of words mastered in this skill. */
  val mastered: Double,
  /** Lower bound of the estimate. */
  val low: Double,
  /** Upper bound of the estimate. */
  val high: Double,
  /** Estimate of what is remembered now. */
  val knowNow: Double,
  /** Observations in this skill — the evidence behind the estimate. */
  val observations: Int,
  /** Whether the skill was trained directly. */
  val direct: Boolean,
)
