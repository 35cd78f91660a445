package one.wabbit.japanese

/**
 * Calls retry() on the bound receiver, which must be a StudyViewModel.
 */
private class RetryRef(receiver: Any) : kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, StudyViewModel::class.java, "retry", "retry()V", 0) {
    override fun invoke() {
        (receiver as StudyViewModel).retry()
    }
}
