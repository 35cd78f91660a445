package one.wabbit.japanese

suspend fun warmUpA() {
    // Same body as warmUpB: it only calls SpeechDiff.warm.
    SpeechDiff.warm()
}
