package one.wabbit.japanese

/**
 * Holds model and onHome and passes both to StudyScreen$leave on each invoke.
 */
private class StudyScreenLeaveRef(private val model: one.wabbit.japanese.StudyViewModel, private val onHome: kotlin.jvm.functions.Function0<kotlin.Unit>) : kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, kotlin.jvm.internal.Intrinsics.Kotlin::class.java, "leave", "StudyScreen\$leave(Lone/wabbit/japanese/StudyViewModel;Lkotlin/jvm/functions/Function0;)V", 0) {
    override fun invoke() {
        StudyScreenKt.`StudyScreen$leave`(model, onHome)
    }
}
