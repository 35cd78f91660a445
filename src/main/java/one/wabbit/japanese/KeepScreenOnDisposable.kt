package one.wabbit.japanese

private class KeepScreenOnDisposable(private val view: android.view.View) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // Clears keepScreenOn every time, even if it was on before the effect.
        view.keepScreenOn = false
    }
}
