package one.wabbit.japanese

/**
 * Bound to its view model; each call passes the Boolean on to setListening.
 */
internal class SetListening(private val viewModel: StudyViewModel) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) = viewModel.setListening(value)
}
