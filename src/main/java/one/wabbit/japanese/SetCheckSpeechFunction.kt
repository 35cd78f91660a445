package one.wabbit.japanese

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Name and descriptor identify this reference, so they must match setCheckSpeech.
 */
internal class SetCheckSpeechFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, StudyViewModel::class.java, "setCheckSpeech", "setCheckSpeech(Z)V", 0), (Boolean) -> Unit {
  override fun invoke(value: Boolean) = (receiver as StudyViewModel).setCheckSpeech(value)
}
