package one.wabbit.japanese

// Loads the speech diff tokenizer ahead of its first use.
internal class TokenizerWarmup {

    operator fun invoke() {
        // Called only for its side effect; nothing is returned or stored.
        SpeechDiff.warm()
    }
}
