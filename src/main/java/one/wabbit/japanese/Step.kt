package one.wabbit.japanese

/** Where a study item stands in its activity's flow (see [ItemLog.step]). */
enum class Step {
    // Read
    Read, Answered, Unpack, Explained,
    // Speak
    Prompt, Spoken,
    // Fluency
    Offer, Fluency,
    // Review
    Recall, Rate,
    // Dictation
    Listen, Result,
}
