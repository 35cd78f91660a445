package one.wabbit.japanese

/**
 * Name and descriptor identify this reference, so they must match setCheckSpeech.
 */
internal class SetCheckSpeechFunction(private val receiver: Any?) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) = (receiver as StudyViewModel).setCheckSpeech(value)
}
