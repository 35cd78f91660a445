package one.wabbit.japanese

// Warms up the diff engine ahead of its first use.
internal class SyncItemWarmup {

    operator fun invoke() {
        // Called only for its side effect; nothing is returned or stored.
        SpeechDiff.warm()
    }
}
