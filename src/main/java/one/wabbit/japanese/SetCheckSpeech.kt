package one.wabbit.japanese

/**
 * Passes each value on to the view model's setCheckSpeech.
 */
internal class SetCheckSpeech(private val viewModel: StudyViewModel) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) = viewModel.setCheckSpeech(value)
}
