package one.wabbit.japanese

suspend fun warmUpB() {
    // Same body as warmUpA: it only calls SpeechDiff.warm.
    SpeechDiff.warm()
}
