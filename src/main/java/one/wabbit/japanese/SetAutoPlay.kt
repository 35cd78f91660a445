package one.wabbit.japanese

/**
 * Usable anywhere a (Boolean) -> Unit callback is expected.
 */
internal class SetAutoPlay(private val viewModel: StudyViewModel) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) = viewModel.setAutoPlay(value)
}
