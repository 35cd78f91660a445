package one.wabbit.japanese

/**
 * Calls checkForReviews() on the bound receiver, which must be a StudyViewModel.
 */
private class CheckForReviewsRef(receiver: Any) : kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, StudyViewModel::class.java, "checkForReviews", "checkForReviews()V", 0) {
    override fun invoke() {
        (receiver as StudyViewModel).checkForReviews()
    }
}
