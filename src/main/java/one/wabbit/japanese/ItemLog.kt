/*
 * Rebuilds one item's study state and derives where the user is in its flow. `of` seeds an
 * immutable ItemLog from the presentation, comprehension feedback and the marked flag. It then
 * replays the study events in list order, replacing the log with a copy after each one. `step`,
 * `recordFirst` and `locked` are computed from the current fields on each read, so they are never
 * stored.
 */
package one.wabbit.japanese

data class ItemLog(
    val activity: String = "Read",
    val answer: Boolean? = null,
    val explained: Boolean = false,
    val revealed: Boolean = false,
    val takeWanted: Boolean = false,
    val notNow: Boolean = false,
    val takes: Int = 0,
    val played: Boolean = false,
    val readingsShown: Set<Int> = emptySet(),
    val allReadings: Boolean = false,
    val fluency: String? = null,
    val fluencyLine: Int = 0,
    val anotherWay: Boolean = false,
    val unpacked: Boolean = false,
    val gaveUp: Boolean = false,
    val furiganaFirst: Boolean = false,
    val screenReader: Boolean = false,
) {
    /** Where the user is in the flow. */
    val step: Step get() = when (activity) {
        "Read" -> when {
            // Explained is checked first, so an explained item shows Explained even when the
            // answer was false.
            explained -> Step.Explained
            answer == null -> Step.Read
            // Past the null check, answer is a plain Boolean: true gives Answered and false falls
            // through to Unpack.
            answer -> Step.Answered
            else -> Step.Unpack
        }
        "Speak" -> if (revealed) Step.Spoken else Step.Prompt
        "Fluency" -> if (fluency == null) Step.Offer else Step.Fluency
        "Review" -> if (revealed) Step.Rate else Step.Recall
        "Dictation" -> if (revealed) Step.Result else Step.Listen
        else -> Step.Explained
    }

    /** True once answered when a take was wanted, not deferred, and none has been recorded yet. */
    val recordFirst: Boolean get() =
        step == Step.Answered && takeWanted && !notNow && takes == 0

    /** True while the step is recall, listen or prompt. */
    val locked: Boolean get() = step == Step.Recall || step == Step.Listen || step == Step.Prompt

    companion object {
        /** Builds the initial state from the presentation and replays the study events over it. */
        fun of(
            presentation: Presentation,
            events: List<StudyEvent>,
            comprehension: Feedback?,
            marked: Boolean,
        ): ItemLog {
            // Revealed is set only for activities other than Read that have a revealedAt. Missing
            // feedback leaves answer null, and any feedback kind other than "Understood" gives
            // false.
            var log = ItemLog(
                activity = presentation.activity,
                answer = comprehension?.let { it.kind == "Understood" },
                revealed = presentation.activity != "Read" && presentation.revealedAt != null,
                unpacked = marked,
            )
            for (event in events) {
                // Because `continue` skips an event, unknown kinds leave the log unchanged. Panel
                // counts only if the step at that point is Unpack, so an earlier Explain blocks
                // it. FluencyLine stores the index plus one: "2" gives 3, and a non-number gives
                // 1.
                log = when (event.kind) {
                    "GaveUp" -> log.copy(gaveUp = true)
                    "Start" -> {
                        // Each Start resets both flags: detail "aided,screenReader" sets both, and
                        // "aided" clears screenReader.
                        val mods = event.detail.split(',')
                        log.copy(furiganaFirst = "aided" in mods, screenReader = "screenReader" in mods)
                    }
                    "ReadingShown" -> if (event.detail == "all") {
                        log.copy(allReadings = true)
                    } else {
                        // A reading index that is not a number skips the event. The set ignores
                        // duplicate indexes.
                        val reading = event.detail.toIntOrNull() ?: continue
                        log.copy(readingsShown = log.readingsShown + reading)
                    }
                    "FluencyStart" -> log.copy(fluency = event.detail)
                    "FluencyLine" -> log.copy(fluencyLine = (event.detail.toIntOrNull() ?: 0) + 1)
                    "AnotherWay" -> log.copy(anotherWay = true)
                    "Play", "AutoPlay" -> log.copy(played = true)
                    "Panel" -> if (log.step == Step.Unpack) log.copy(unpacked = true) else continue
                    "Explain" -> log.copy(explained = true)
                    "Restore" -> log.copy(explained = false)
                    "TakeWanted" -> log.copy(takeWanted = event.detail == "1")
                    "NotNow" -> log.copy(notNow = true)
                    "Take" -> log.copy(takes = log.takes + 1)
                    else -> continue
                }
            }
            return log
        }
    }
}
