package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.room.withTransaction
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import java.util.SortedMap

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private data class Previous(
        val session: StudySession, val presentationId: Long, val wasSkip: Boolean,
        val restLabel: String?, val rest: TaskRest?, val sentenceDelta: SentenceReturn?,
        val pausedForSession: String? = null
    )

    private val pictograms get() = PictogramImages.get(getApplication())
    val db = ProgressDatabase.get(application)
    val dao = db.progress()
    private lateinit var session: StudySession
    // The item just left, and how it was left.
    private var previous: Previous? = null

    /**
     * Named by presentation id, e.g. id 42 gives take_42.mp4 in filesDir.
     */
    private fun takeFile(pid: Long): java.io.File = java.io.File(getApplication<Application>().filesDir, "take_${pid}.mp4")
    fun firstFile(pid: Long): java.io.File = java.io.File(getApplication<Application>().filesDir, "first_${pid}.mp4")

    private val recordReady = MutableStateFlow(false)

    private val homeName = MutableStateFlow("")
    private val surfUid = MutableStateFlow<String?>(null)
    private val surfFace = MutableStateFlow(false)

    val surfReckonTropes: MutableSet<String> = mutableSetOf()

    // Hint-eye toggle, kept in the "prefs" preferences; off by default.
    val BROWSER_HINT_EYE = "browser_hint_eye"
    fun responsiveEyeOn(): Boolean =
        getApplication<Application>().getSharedPreferences("prefs", android.content.Context.MODE_PRIVATE)
            .getBoolean(BROWSER_HINT_EYE, false)

    private val mutable = MutableStateFlow(StudyUi())
    val ui: StateFlow<StudyUi> = mutable
    /**
     * Unlimited, so sending a clip never suspends the sender.
     */
    private val _audio = Channel<String>(Channel.UNLIMITED)
    val audio = _audio.receiveAsFlow()

    // Skip counts per activity (Dictation / Speak); the third skip of one is flagged in the UI.
    private val skips = mutableMapOf<String, Int>()

    private val masteryByObjective = mutableMapOf<Long, Double>()

    private val swapped = HashSet<String>()
    private var autoYes: Boolean = false
    private val sideState = mutableMapOf<String, Pair<String, String>>()
    private val cycleMode = mutableMapOf<String, String>()
    private val sayLine = mutableMapOf<String, SortedMap<Float, LessonLine>>()
    private val sayCount = mutableMapOf<String, Int>()
    private var sayGrid = listOf<LessonLine>()
    val speechListener = SpeechListener(application)
    /**
     * Conflated, so several restart requests before one is handled collapse into a single pending
     * one.
     */
    private val restartRecording = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.CONFLATED)

    private val solvedKeys = HashSet<String>()

    private class PendingProject(val file: java.io.File, val line: LessonLine, val lessonNumber: Int)
    private var pendingProject: PendingProject? = null

    // Leaves the current item: stores its outcome in one transaction, drops its recording, remembers
    // it as [previous] and moves on to the next session state.
    private suspend fun advance(
        skipped: Boolean = false,
        skipEvent: StudyEvent? = null,
        setAside: Boolean = false,
        quiet: Boolean = false,
        message: String? = null,
        paused: String? = null,
    ) {
        val now = System.currentTimeMillis()
        // Keep the item being left, because session is replaced further down and closeStep, the
        // file cleanup and previous all need the old one.
        val current = session
        val model = if (needsPlan(session)) modelOrNull() else null
        var rest: Pair<String?, TaskRest?> = null to null
        var sentence: SentenceReturn? = null
        // Writes the outcome and reads the next state in one transaction; the lambda can only
        // return the next state, so the rest label and sentence result are passed out through
        // local vars.
        val next = db.withTransaction {
            val step = dao.closeStep(current, skipEvent, now, skipped, setAside, model)
            rest = step.restLabel to step.rest
            sentence = step.sentenceReturn
            step.next
        }
        // Only the take recording is deleted here; a first recording, if present, is kept and
        // handed to checkFirstLater.
        takeFile(current.presentationId).delete()
        if (firstFile(current.presentationId).exists()) {
            checkFirstLater(current.presentationId)
        }
        previous = Previous(current, current.presentationId, skipped, rest.first, rest.second, sentence, paused)
        session = next
        if (skipped) {
            // A missing presentation gives a null activity, and the skip is then not counted.
            val activity = dao.presentation(current.presentationId)?.activity
            if (activity == "Dictation" || activity == "Speak") {
                val count = (skips[activity] ?: 0) + 1
                skips[activity] = count
                // Flags only when the count reaches exactly 3, so later skips of the same activity
                // don't flag again.
                if (count == 3) {
                    mutable.update { it.copy(skippedActivity = activity) }
                }
            }
        }
        refresh(!quiet)
        if (!quiet) {
            enter()
        }
        if (message != null) {
            notice(message)
        }
    }

}
