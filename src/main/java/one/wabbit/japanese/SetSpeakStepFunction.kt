package one.wabbit.japanese

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and descriptor "(Z)V" mean one Boolean argument and no result.
 */
internal class SetSpeakStepFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, StudyViewModel::class.java, "setSpeakStep", "setSpeakStep(Z)V", 0), (Boolean) -> Unit {
  override fun invoke(value: Boolean) = (receiver as StudyViewModel).setSpeakStep(value)
}
