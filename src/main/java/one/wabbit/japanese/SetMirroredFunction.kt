package one.wabbit.japanese

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Receiver must be a StudyViewModel; invoke casts it and throws otherwise.
 */
internal class SetMirroredFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, StudyViewModel::class.java, "setMirrored", "setMirrored(Z)V", 0), (Boolean) -> Unit {
  override fun invoke(value: Boolean) = (receiver as StudyViewModel).setMirrored(value)
}
