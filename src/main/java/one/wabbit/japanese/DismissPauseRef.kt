package one.wabbit.japanese

/**
 * Calls dismissPause() on the bound receiver, which must be a StudyViewModel.
 */
private class DismissPauseRef(receiver: Any) : kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, StudyViewModel::class.java, "dismissPause", "dismissPause()V", 0) {
    override fun invoke() {
        (receiver as StudyViewModel).dismissPause()
    }
}
