package one.wabbit.japanese

internal class SetFuriganaFirst(private val viewModel: StudyViewModel) : (Boolean) -> Unit {
  /**
   * The expression body returns setFuriganaFirst's result, which the Unit function type requires
   * to be nothing.
   */
  override fun invoke(value: Boolean) = viewModel.setFuriganaFirst(value)
}
