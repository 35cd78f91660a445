package one.wabbit.japanese

/**
 * Takes one Boolean argument and returns no result.
 */
internal class SetSpeakStepFunction(private val receiver: Any?) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) = (receiver as StudyViewModel).setSpeakStep(value)
}
