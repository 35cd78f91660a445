package one.wabbit.japanese

/**
 * Calls playLine() on the bound receiver, which must be a StudyViewModel.
 */
private class DockPlayLine20(receiver: Any) : kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, StudyViewModel::class.java, "playLine", "playLine()V", 0) {
    override fun invoke() {
        (receiver as StudyViewModel).playLine()
    }
}
