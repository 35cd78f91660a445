/*
 * Suspends while SpeechDiff.warm runs; warmUpB makes the identical call.
 */
package one.wabbit.japanese

suspend fun warmUpTokenizer() {
    SpeechDiff.warm()
}
