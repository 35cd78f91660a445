package one.wabbit.japanese

/**
 * Passes each value on to the view model's setMirrored.
 */
internal class SetMirrored(private val viewModel: StudyViewModel) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) = viewModel.setMirrored(value)
}
