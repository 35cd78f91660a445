package one.wabbit.japanese

private class ObserverDisposable(private val owner: androidx.lifecycle.LifecycleOwner, private val observer: androidx.lifecycle.LifecycleEventObserver) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
            // Removes the observer from the same owner when the effect leaves composition.
            owner.lifecycle.removeObserver(observer)
        }
}
