package one.wabbit.japanese

/** the learner's study preferences */
data class StudyPrefs(
    /** audio speed */
    val speed: Float = 1f,
    val readingAid: ReadingAid = ReadingAid.None,
    val grammarOpen: Boolean = false,
    val autoPlay: Boolean = false,
    val sentenceSize: Int = 32,
    val mirrored: Boolean = false,
    val checkSpeech: Boolean = true,
    val speakStep: Boolean = true,
    val listening: Boolean = true,
    val furiganaFirst: Boolean = false,
    val readThroughs: Boolean = true,
    val readingStyle: ReadingAid = ReadingAid.Furigana
)
