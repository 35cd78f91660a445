package one.wabbit.japanese

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetFuriganaFirstFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, StudyViewModel::class.java, "setFuriganaFirst", "setFuriganaFirst(Z)V", 0), (Boolean) -> Unit {
  /**
   * The expression body returns setFuriganaFirst's result, which the Unit function type requires
   * to be nothing.
   */
  override fun invoke(value: Boolean) = (receiver as StudyViewModel).setFuriganaFirst(value)
}
