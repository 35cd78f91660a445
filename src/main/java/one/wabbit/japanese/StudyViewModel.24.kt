package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.util.HashMap
import java.util.concurrent.CancellationException

class StudyViewModel(
    application: Application,
    private val dao: ProgressDao,
    private val edition: Edition,
) : AndroidViewModel(application) {
    /** Token of the latest speech check; results for older tokens are dropped. */
    private var attempt = 0L

    private lateinit var corpus: Corpus

    private var ownRecording: File? = null

    private lateinit var session: StudySession

    private var speechJob: Job? = null

    /** Serializes reads of the progress store. */
    private val mutex = Mutex()

    private val mutable = MutableStateFlow(StudyUi())

    /** Running first-take checks, by presentation id. */
    private val firstChecks = HashMap<Long, Job>()

    private fun readingVisible(state: StudyUi, index: Int): Boolean =
        edition == Edition.Japanese && index in state.newKanji ||
            readingsAid(state) != ReadingAid.None || state.log.allReadings ||
            index in state.log.readingsShown || state.log.furiganaFirst ||
            state.log.screenReader

    /**
     * The default token of -1 never equals attempt, which starts at 0 and only grows, so
     * checkFailed never reports for such a check.
     */
    private fun checkFirst(pid: Long, lesson: Lesson, samples: FloatArray?, detail: String, token: Long = -1L) {
        val running = firstChecks[pid]
        // At most one first-take check per presentation; repeat calls while it runs are ignored.
        if (running != null && running.isActive) {
            return
        }
        // Declared before launch so the finally block can compare the map entry against this very
        // job.
        lateinit var job: Job
        job = viewModelScope.launch {
            try {
                val audio = samples ?: withContext(Dispatchers.IO) { readSamples(firstFile(pid)) }
                recognize(token, audio, lesson, pid, detail)
            } finally {
                // Remove only if the map still holds this job; a newer check for the same
                // presentation may have replaced it.
                if (firstChecks[pid] === job) {
                    firstChecks.remove(pid)
                }
            }
        }
        firstChecks[pid] = job
    }

    private fun checkFirstLater(pid: Long) {
        val running = firstChecks[pid]
        if (running != null && running.isActive) {
            return
        }
        val file = firstFile(pid)
        if (edition.speechCheck && mutable.value.prefs.checkSpeech) {
            viewModelScope.launch {
                val (lesson, detail) = mutex.withLock {
                    val lessonId = dao.presentation(pid)?.lessonId
                    val lesson = corpus.lessons.firstOrNull { it.id == lessonId }
                    lesson to dao.events(pid).firstOrNull { it.kind == "Take" }?.detail
                }
                // Practice takes and presentations without a lesson or a Take event are not
                // checked, and their recording is deleted.
                if (lesson != null && detail != null && detail != "practice") {
                    checkFirst(pid, lesson, null, detail)
                    return@launch
                }
                withContext(Dispatchers.IO) { file.delete() }
            }
            return
        }
        // With speech checking off, the first-take recording is not kept.
        file.delete()
    }

    fun checkTake() {
        if (!edition.speechCheck) return
        val lesson = mutable.value.lesson ?: return
        val value = mutable.value
        if (value.recording || value.recognizing) return
        val pid = session.presentationId
        // Bumping the token makes results of any earlier check stale.
        val token = ++attempt
        // A stored first take is checked in preference to the user's own recording.
        if (firstFile(pid).exists()) {
            viewModelScope.launch {
                val detail = mutex.withLock {
                    dao.events(pid).firstOrNull { it.kind == "Take" }?.detail
                } ?: return@launch
                checkFirst(pid, lesson, null, detail, token)
            }
            return
        }
        val file = ownRecording ?: return
        speechJob = viewModelScope.launch {
            try {
                val samples = withContext(Dispatchers.IO) { readSamples(file) }
                recognize(token, samples, lesson, pid, "practice")
            } catch (error: CancellationException) {
                // Cancelled: nothing to report.
            } catch (error: Exception) {
                checkFailed(token, error)
            }
        }
    }

    internal fun checkFailed(token: Long, error: Exception) {
        if (token == attempt) {
            mutable.update {
                it.copy(
                    busy = false,
                    recognizing = false,
                    speechMessage = "Couldn't check this recording. It's kept; try again.",
                    canRetryCheck = true,
                )
            }
        }
    }
}
