package one.wabbit.japanese

/**
 * Takes one Boolean argument and returns no result.
 */
internal class SetSpeakStep(private val viewModel: StudyViewModel) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) = viewModel.setSpeakStep(value)
}
