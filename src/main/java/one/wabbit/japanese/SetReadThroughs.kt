package one.wabbit.japanese

/**
 * Passes each value on to the view model's setReadThroughs.
 */
internal class SetReadThroughs(private val viewModel: StudyViewModel) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) = viewModel.setReadThroughs(value)
}
