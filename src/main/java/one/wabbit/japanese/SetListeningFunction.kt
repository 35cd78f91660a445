package one.wabbit.japanese

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to its receiver; each call passes the Boolean on to setListening.
 */
internal class SetListeningFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, StudyViewModel::class.java, "setListening", "setListening(Z)V", 0), (Boolean) -> Unit {
  override fun invoke(value: Boolean) = (receiver as StudyViewModel).setListening(value)
}
