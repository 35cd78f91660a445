package one.wabbit.japanese

/**
 * Calls reveal() on the bound receiver, which must be a StudyViewModel.
 */
private class DockReveal9(receiver: Any) : kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, StudyViewModel::class.java, "reveal", "reveal()V", 0) {
    override fun invoke() {
        (receiver as StudyViewModel).reveal()
    }
}
