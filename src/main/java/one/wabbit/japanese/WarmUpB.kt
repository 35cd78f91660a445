package one.wabbit.japanese

suspend fun warmUpB() {
    // Same body as warmUpTokenizer: it only calls SpeechDiff.warm.
    SpeechDiff.warm()
}
