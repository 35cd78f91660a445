package one.wabbit.japanese

/**
 * The receiver is cast on each call, so a wrong receiver fails only when invoked.
 */
internal class SetReadThroughsFunction(private val receiver: Any?) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) = (receiver as StudyViewModel).setReadThroughs(value)
}
