package one.wabbit.japanese

/**
 * Receiver must be a StudyViewModel; invoke casts it and throws otherwise.
 */
internal class SetMirroredFunction(private val receiver: Any?) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) = (receiver as StudyViewModel).setMirrored(value)
}
