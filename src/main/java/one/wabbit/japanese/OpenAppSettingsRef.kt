package one.wabbit.japanese

/**
 * Keeps only the Context and passes it to StudyScreen$openAppSettings on each invoke.
 */
private class OpenAppSettingsRef(private val context: android.content.Context) : kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, kotlin.jvm.internal.Intrinsics.Kotlin::class.java, "openAppSettings", "StudyScreen\$openAppSettings(Landroid/content/Context;)V", 0) {
    override fun invoke() {
        StudyScreenKt.`StudyScreen$openAppSettings`(context)
    }
}
