package one.wabbit.japanese

/** Display names for the four rating buttons. */
val RATING_NAMES = listOf("Forgot", "Hard", "Good", "Easy")

/**
 * The reading aid to show for the current step: the stored preference,
 * raised to furigana when the log asks for furigana first or for all
 * readings.
 */
fun readingsAid(state: StudyUi): ReadingAid {
    val p = state.prefs
    val log = state.log
    var aid = p.readingAid
    // Only None is raised; any other stored aid is kept as is.
    if (aid == ReadingAid.None && (log.furiganaFirst || log.allReadings)) aid = ReadingAid.Furigana
    // Steps other than those listed use the stored preference, not the raised aid.
    return when (state.step) {
        // Before the answer, the aid shows only for furigana-first lines.
        Step.Read -> if (log.furiganaFirst) aid else ReadingAid.None

        Step.Answered -> {
            // Off only before any test evidence.
            val tested = log.takes > 0 || log.notNow || log.allReadings || log.furiganaFirst
            if (tested) aid else ReadingAid.None
        }
        // Same gate as reading.
        Step.Unpack, Step.Recall -> if (log.furiganaFirst) aid else ReadingAid.None

        else -> p.readingAid
    }
}
