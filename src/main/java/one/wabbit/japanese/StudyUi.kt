package one.wabbit.japanese

/**
 * Defaults describe the screen before anything has loaded: loading is on, and every other flag is
 * off except recordReady. The position, total and completed counters start at zero, and stage
 * starts at "All".
 */
data class StudyUi(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val error: String? = null,
    val lesson: Lesson? = null,
    val log: ItemLog = ItemLog(),
    val newKanji: Set<Int> = emptySet(),
    val playing: Boolean = false,
    val playingMine: Boolean = false,
    val unknownWords: Set<Int> = emptySet(),
    val unclearGrammar: Set<String> = emptySet(),
    val canWithdraw: Boolean = false,
    val review: Boolean = false,
    val fromScene: String? = null,
    val position: Int = 0,
    val total: Int = 0,
    // Every sentence of the course, as Settings tells it.
    val corpusTotal: Int = 0,
    val completed: Int = 0,
    // The queue the scale counts: "All" for the full loop, or a stage drilled in
    // isolation.
    val stage: String = "All",
    val finished: Boolean = false,
    // The retrieval drill over earlier lessons; reviewDone when those are clear.
    val reviewing: Boolean = false,
    val reviewDone: Boolean = false,
    val canUndo: Boolean = false,
    val recording: Boolean = false,
    val recognizing: Boolean = false,
    val checkingSince: Long = 0L,   // when recognition started
    val speech: SpeechComparison? = null,
    val speechMessage: String? = null,
    val micBlocked: Boolean = false,
    val ownAudio: Boolean = false,
    val recognitionInfo: String? = null,
    val speechHint: String? = null,
    // The check failed; speechMessage carries the why.
    val checkFailed: Boolean = false,
    // Whether the line's clip is ready for recording an attempt.
    val recordReady: Boolean = true,
    // Deep review: the Listen card within the step (non-null = on it).
    val target: MemoryCard? = null,
    val rating: Int? = null, // the deep-review target's rating
    // Listen-and-type: non-null while the hidden line is waiting to be typed or verified.
    val dictation: Dictation.Result? = null,
    // Speak-it: the score for the last spoken attempt on this line.
    val spoken: SpokenMatch? = null,
    val register: String = "",
    // The scene's lessons in order.
    val scene: List<Lesson> = emptyList(),
    // Whether the line's transcript is shown.
    val lineShown: Boolean = false,
    val dueTargets: Int = 0,
    // Pause bounds passed: the prompt to bring to the resume gate.
    val pauseOffer: String? = null,
    // Bumps on completions and quiet steps, for one snackbar effect.
    val presentation: Long = 0,
    val failure: String? = null,
    val failureIsPlayback: Boolean = false,
    val canRetry: Boolean = false,
    val prefs: StudyPrefs = StudyPrefs(),
) {
    // Read from log on every access rather than stored, so they can never drift from it. As body
    // properties they stay out of equals, hashCode, copy and toString, so two states with equal
    // logs compare equal.
    val step: Step get() = log.step
    val activity: String get() = log.activity
}
