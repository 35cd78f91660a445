package one.wabbit.japanese

/**
 * Bound to its receiver; each call passes the Boolean on to setListening.
 */
internal class SetListeningFunction(private val receiver: Any?) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) = (receiver as StudyViewModel).setListening(value)
}
