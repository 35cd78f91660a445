package one.wabbit.japanese

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver is cast on each call, so a wrong receiver fails only when invoked.
 */
internal class SetReadThroughsFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, StudyViewModel::class.java, "setReadThroughs", "setReadThroughs(Z)V", 0), (Boolean) -> Unit {
  override fun invoke(value: Boolean) = (receiver as StudyViewModel).setReadThroughs(value)
}
