package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Compared with the caller's token to tell whether a result still belongs to the shown
     * recording.
     */
    private var attempt = 0L
    private var heatHintShown = false
    private var recognitions = 0
    internal lateinit var session: StudySession
    internal val dao: ProgressDao = ProgressDatabase.database(application).dao()
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(StudyUi())
    val ui: StateFlow<StudyUi> = mutable.asStateFlow()
    private val recognizer: LocalRecognizer =
        SystemLocalRecognizer(
            application.applicationContext,
            preferencesName = preferencesName(ProgressDatabase.databaseName),
            syntheticEnabled = BuildConfig.DEBUG,
        )
    @Volatile internal var wordings: Wordings = Wordings(emptyMap())
    private val takenItems = HashSet<Item>()

    companion object {
        // The default database keeps a fixed name; any other gets its own, e.g. "x.sqlite" gives
        // "preferences-x.sqlite".
        fun preferencesName(databaseName: String): String {
            if (databaseName == "study.sqlite") {
                return "study-preferences"
            }
            return "preferences-$databaseName"
        }
    }

    /**
     * Transcribes a recording, compares it with the lesson, shows the result and stores the
     * attempt. The recording file is deleted afterwards unless it was made for practice.
     */
    internal suspend fun recognize(token: Long, samples: FloatArray, lesson: Lesson, pid: Long, detail: String) {
        // True while the screen still shows this recording's presentation.
        fun onScreen() = token == this.attempt && pid == session.presentationId

        // Stale results still get stored below; only the screen update is skipped when the token
        // or presentation has moved on.
        if (onScreen()) {
            mutable.update {
                it.copy(
                    checking = true,
                    checkingSince = System.currentTimeMillis(),
                    checkError = null,
                    detailsExpanded = false,
                )
            }
        }
        // Not awaited, so transcription starts without waiting for this job.
        viewModelScope.launch(Dispatchers.IO) {
            maintenance.keepInCooldown()
        }
        val recognition = recognizer.transcribe(samples)
        withContext(Dispatchers.IO) {
            AppSession.signalProgress()
        }
        // Post-increment, so only the first call on this view model sees true.
        val firstRecognition = recognitions++ == 0
        // After the first run, a check that takes much longer than the audio points to a throttled phone.
        val slow =
            !firstRecognition &&
                recognition.milliseconds > 4000L &&
                recognition.milliseconds > 2000 * recognition.audioSeconds
        // The hint is shown at most once per view model. With 5000 ms for 2.0 s of audio, slow is
        // true, since 5000 is above both 4000 and 4000.
        val heatHint =
            if (onScreen() && !heatHintShown && (slow || thermalThrottling())) {
                heatHintShown = true
                "The phone is warm, so checking is slower. You can turn off automatic checking in Settings and still replay your recordings."
            } else {
                null
            }
        val details =
            recognition.model + " \u00b7 " + "%.1f".format(recognition.milliseconds / 1000.0) +
                " s for " + "%.1f".format(recognition.audioSeconds) + " s of audio"
        // Read under the same mutex that guards the attempt writes below.
        val activity = mutex.withLock { dao.presentation(pid)?.activity }
        val now = System.currentTimeMillis()
        val practice = detail == "practice"
        // Practice recordings are kept for replay; all others are deleted once handled.
        val deleteRecording = !practice

        val attempt: Attempt?
        if (activity == "Speak") {
            val match = SpokenCheck.closest(lesson, wordings.of(lesson.id) ?: emptyList(), recognition.text)
            if (onScreen()) {
                mutable.update { ui ->
                    ui.copy(
                        checking = false,
                        lessonComparison = match.comparison,
                        details = details,
                        heatHint = heatHint,
                        spoken = if (practice) ui.spoken else match,
                    )
                }
            }
            // Nothing left after normalizing means silence or noise, so no attempt is stored and
            // the "No words" branch below runs.
            attempt =
                if (SpeechDiff.normalize(match.comparison.cleaned).isEmpty()) {
                    null
                } else {
                    Attempt(
                        presentationId = pid,
                        kind = if (practice) "Practice" else "Meaning",
                        at = now,
                        text = recognition.text,
                        result =
                            if (practice) Attempt.speech(match.results)
                            else Attempt.meaning(match.wording, match.results),
                    )
                }
        } else {
            val comparison = SpeechDiff.compare(lesson.text, lesson.words, recognition.text)
            if (onScreen()) {
                mutable.update {
                    it.copy(
                        checking = false,
                        lessonComparison = comparison,
                        details = details,
                        heatHint = heatHint,
                    )
                }
            }
            val results = SpeechDiff.wordResults(lesson.text, lesson.words, comparison)
            val takes = Takes.decode(detail)
            attempt =
                if (SpeechDiff.normalize(comparison.cleaned).isEmpty()) {
                    null
                } else if (takes != null) {
                    Attempt(
                        presentationId = pid,
                        kind = "ReadAloud",
                        at = now,
                        text = recognition.text,
                        result =
                            Attempt.readAloud(
                                results.mapIndexed { index, heard -> heard to (takes.getOrNull(index) == true) }
                            ),
                    )
                } else {
                    Attempt(
                        presentationId = pid,
                        kind = "Practice",
                        at = now,
                        text = recognition.text,
                        result = Attempt.speech(results),
                    )
                }
            // Only read-aloud takes mark their words as taken.
            if (takes != null) {
                takenItems.addAll(lesson.words.map { Item.word(it.meaning.id) })
            }
        }

        if (attempt == null) {
            if (onScreen()) {
                mutable.update { it.copy(checking = false, checkError = "No words were recognized.") }
            }
            // Practice recordings are kept even when nothing was recognized.
            if (!practice) {
                withContext(Dispatchers.IO) { firstFile(pid).delete() }
            }
            return
        }

        // The repeat check and the insert share one lock hold, so another recognize call cannot
        // insert the same kind between them.
        mutex.withLock {
            // A kind that was already recorded for this presentation only counts as practice.
            val repeated = attempt.kind != "Practice" && dao.attempts(pid).any { it.kind == attempt.kind }
            dao.attempt(
                if (repeated) attempt.copy(kind = "Practice", result = Attempt.speech(emptyList())) else attempt
            )
            // Only the current presentation is synced; the attempt token is not checked here.
            if (pid == session.presentationId) {
                syncItem()
            }
        }
        if (deleteRecording) {
            withContext(Dispatchers.IO) { firstFile(pid).delete() }
        }
    }
}
