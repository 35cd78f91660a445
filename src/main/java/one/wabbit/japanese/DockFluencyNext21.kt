package one.wabbit.japanese

/**
 * Calls fluencyNext() on the bound receiver, which must be a StudyViewModel.
 */
private class DockFluencyNext21(receiver: Any) : kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, StudyViewModel::class.java, "fluencyNext", "fluencyNext()V", 0) {
    override fun invoke() {
        (receiver as StudyViewModel).fluencyNext()
    }
}
