package one.wabbit.japanese

/**
 * Calls next() on the bound receiver, which must be a StudyViewModel.
 */
private class DockNext5(receiver: Any) : kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, StudyViewModel::class.java, "next", "next()V", 0) {
    override fun invoke() {
        (receiver as StudyViewModel).next()
    }
}
