package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import androidx.room.withTransaction
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(StudyUi())
    val ui: StateFlow<StudyUi> = mutable.asStateFlow()
    private val mutex = Mutex()
    internal val db: ProgressDatabase
    internal lateinit var session: StudySession
    private val capture = VoiceCapture(application)
    private val player: ExoPlayer
    private val meterState = MutableStateFlow(RecordingMeter())
    private var autoPlayJob: Job? = null
    private var meterJob: Job? = null
    private var speechJob: Job? = null
    private var ownRecording: File? = null
    private var attempt = 0L

    companion object {
        /**
         * The default database "study.sqlite" keeps the name "study-preferences"; any other name
         * gets its own file, so "test.sqlite" maps to "preferences-test.sqlite".
         */
        fun preferencesName(databaseName: String): String =
            if (databaseName == "study.sqlite") "study-preferences" else "preferences-$databaseName"
    }

    fun record() {
        val current = mutable.value
        // A second press while recording stops the capture, which lets the pending record() call
        // in the running attempt return its samples.
        if (current.recording) { capture.stop(); return }
        if (current.recognizing || current.lesson == null) return
        if (!canRecord(current)) return
        player.stop()
        autoPlayJob?.cancel()
        discardTake()
        // Each attempt takes a fresh token; an older coroutine that finds its token no longer
        // equal to attempt drops its result.
        val token = ++attempt
        // Lesson, presentation and step are captured now because they can change while the take is
        // recorded and saved.
        val item = current.lesson
        val pid = session.presentationId
        val phase = current.step
        requestFocus()
        mutable.update { it.copy(recording = true, message = null, showingVerdict = false, playingTake = false) }
        meterJob =
            viewModelScope.launch {
                // The meter is polled every 100 ms, ten updates a second, until stopMeter cancels
                // it.
                while (isActive) { meterState.value = RecordingMeter(capture.level, capture.seconds); delay(100) }
            }
        speechJob =
            viewModelScope.launch {
                try {
                    val samples = capture.record()
                    if (token != attempt) return@launch     // superseded by a newer attempt
                    stopMeter()
                    abandonFocus()
                    if (!VoiceCapture.usable(samples)) {
                        event("NoSpeech")
                        mutable.update { it.copy(recording = false, message = "No speech was heard. Try again a little closer to the microphone.") }
                        return@launch
                    }
                    // Only the first take of a prompt or answered card may count
                    // as a first recall, and only with the edition's speech check on.
                    val now = mutable.value
                    val reading = if (now.log.takes == 0 && (phase == Step.Answered || phase == Step.Prompt) && edition.speechCheck) {
                        if (phase == Step.Prompt) "first" else
                            Takes.eligibility(item, now.log.played) { index -> readingVisible(now, index) }
                                ?.let(Takes::encode) ?: "practice"
                    } else "practice"
                    // The take is audio on disk first; rows get committed below.
                    val file = takeFile(pid)
                    withContext(Dispatchers.IO) { saveSamples(samples, file, reading, getApplication(), pid) }
                    if (token != attempt) return@launch     // superseded by a newer attempt
                    ownRecording = file
                    val takenAt = System.currentTimeMillis()
                    // The row write and the item sync run under the mutex so they don't interleave
                    // with other state changes.
                    mutex.withLock {
                        db.withTransaction {
                            db.takeDao().save(TakeEntity(pid, takenAt, reading, phase))
                        }
                        // The item is synced only if the session still shows the presentation this
                        // take belongs to.
                        if (pid == session.presentationId) syncItem()
                    }
                    awaitReady()
                    mutable.update { it.copy(recording = false, verdict = null, hasTake = true) }
                    playAudio(item, counted = true, automatic = true)
                    if (edition.speechCheck && (current.prefs.checkSpeech || phase == Step.Prompt || phase == Step.Spoken)) {
                        // A counted take is checked as a first recall; practice goes to the recognizer.
                        if (reading != "practice") checkFirst(pid, item, samples, reading, token)
                        else recognize(token, samples, item, pid, reading)
                    }
                } catch (cancelled: CancellationException) {
                    // cancellation ends the attempt quietly
                } catch (exception: Exception) {
                    // Failures of a superseded attempt are not reported, so they can't overwrite
                    // the newer attempt's state.
                    if (token == attempt) {
                        event("MicFailure", exception.message ?: "")
                        mutable.update { it.copy(recording = false, recognizing = false, message = "Couldn't record. Another app may be using the microphone.") }
                    }
                } finally {
                    // Cleanup is limited to the current attempt, so a newer attempt's meter and
                    // audio focus are left running.
                    if (token == attempt) {
                        stopMeter()
                        abandonFocus()
                    }
                }
            }
    }

}
