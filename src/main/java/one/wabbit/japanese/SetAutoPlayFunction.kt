package one.wabbit.japanese

/**
 * Usable anywhere a (Boolean) -> Unit callback is expected.
 */
internal class SetAutoPlayFunction(private val receiver: Any?) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) = (receiver as StudyViewModel).setAutoPlay(value)
}
