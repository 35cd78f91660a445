package one.wabbit.japanese

/**
 * Captures everything StudyScreen$mic needs, including the permission launcher, so the mic action
 * can run later.
 */
private class MicRef(private val haptics: androidx.compose.ui.hapticfeedback.HapticFeedback, private val model: one.wabbit.japanese.StudyViewModel, private val context: android.content.Context, private val permission: androidx.activity.compose.ManagedActivityResultLauncher<kotlin.String, kotlin.Boolean>, private val state: androidx.compose.runtime.State<one.wabbit.japanese.StudyUi>) : kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, kotlin.jvm.internal.Intrinsics.Kotlin::class.java, "mic", "StudyScreen\$mic(Landroidx/compose/ui/hapticfeedback/HapticFeedback;Lone/wabbit/japanese/StudyViewModel;Landroid/content/Context;Landroidx/activity/compose/ManagedActivityResultLauncher;Landroidx/compose/runtime/State;)V", 0) {
    override fun invoke() {
        // Passes the State holder, not a StudyUi snapshot, so the callee reads the current value.
        StudyScreenKt.`StudyScreen$mic`(haptics, model, context, permission, state)
    }
}
