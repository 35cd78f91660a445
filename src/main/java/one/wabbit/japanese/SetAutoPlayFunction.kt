package one.wabbit.japanese

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Usable anywhere a (Boolean) -> Unit callback is expected.
 */
internal class SetAutoPlayFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, StudyViewModel::class.java, "setAutoPlay", "setAutoPlay(Z)V", 0), (Boolean) -> Unit {
  override fun invoke(value: Boolean) = (receiver as StudyViewModel).setAutoPlay(value)
}
