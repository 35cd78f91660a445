package one.wabbit.japanese

internal class SetFuriganaFirstFunction(private val receiver: Any?) : (Boolean) -> Unit {
  /**
   * The expression body returns setFuriganaFirst's result, which the Unit function type requires
   * to be nothing.
   */
  override fun invoke(value: Boolean) = (receiver as StudyViewModel).setFuriganaFirst(value)
}
