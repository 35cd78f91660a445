package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StudyViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val edition = Edition.current
    internal lateinit var session: StudySession
    private var ownRecording: File? = null
    internal val db = ProgressDatabase.open(application, edition.progress, edition.cleanInstall)
    internal val dao = db.dao()
    private val mutex = Mutex()

    private val mutable = MutableStateFlow(
        StudyUi(
            prefs = StudyPrefs(
                teachingVoiceInput = edition.prefs.teachingVoiceInput
                    .takeIf { edition.localTts },
                recognitionLocale = edition.prefs.voiceRecognitionLocale,
            ),
            identifyKanji = edition.identifyKanji,
        ),
    )

    private val takenItems = HashSet<Item>()

    /**
     * Read without the mutex, so writes must be visible across threads.
     */
    @Volatile
    private var cachedModel: LearnerModel? = null

    private var attempt = 0L

    private fun restoreTake() {
        val taken = session.presentationId
        val file = takeFile(taken)
        if (file.exists()) {
            ownRecording = file
            mutable.update { it.copy(added = true) }
        }
        // The recorded take is restored even without a lesson; only the speech check below needs
        // one.
        val lesson = mutable.value.lesson ?: return
        if (firstFile(taken).exists() && edition.speechCheck && mutable.value.prefs.checkSpeech) {
            // Each check gets its own increasing number, passed to checkFirst, so a later call
            // always carries a higher number than an earlier one.
            val mine = ++attempt
            viewModelScope.launch {
                // Reads the take event under the same mutex as other database work, so it does not
                // interleave with it.
                val detail = mutex.withLock { dao.events(taken).firstOrNull { it.kind == "Take" }?.detail }
                // A kept take other than a practice one is checked again; otherwise it is restored off the main thread.
                if (detail != null && detail != "practice") {
                    checkFirst(taken, lesson, null, detail, mine)
                } else {
                    withContext(Dispatchers.IO) {
                        restoreTakeDetail(taken)
                    }
                }
            }
        }
    }

    internal fun enter() {
        val view = mutable.value
        when (view.step) {
            // Without speech checking, playback waits for readiness and is forced.
            Step.Answered -> if (!edition.speechCheck) {
                awaitReady()
                autoPlay(force = true)
            } else if (!view.log.recordFirst) {
                autoPlay()
            }

            Step.Explained -> if (view.prefs.speakStep || view.prefs.autoPlay) {
                autoPlay(force = true)
            }

            Step.Listen -> autoPlay(force = true)

            Step.Fluency -> playLine()

            else -> Unit
        }
    }

    fun answer(yes: Boolean) = action {
        val lesson = requireNotNull(mutable.value.lesson)
        // Only the Read step accepts an answer, so a repeated tap after the step changes is
        // ignored; a missing lesson throws before this check.
        if (mutable.value.step != Step.Read) return@action
        val pid = session.presentationId
        val now = System.currentTimeMillis()
        db.withTransaction { dao.recordAnswer(pid, yes, now, lesson) }
        syncItem()
        enter()
    }

    internal fun wantsTake(lesson: Lesson): Boolean {
        val prefs = mutable.value.prefs
        if (!edition.speechCheck ||
            !prefs.speakStep || paused("Speak", System.currentTimeMillis()) ||
            micBlocked()
        ) {
            return false
        }
        val list = items(lesson).ifEmpty { return false }
        // Every word item is already taken, so there is nothing left to record.
        if (list.none { it.kind == Item.Kind.Word && it !in takenItems }) return false
        val ui = mutable.value
        // Words shown with ruby whose kanji are not new in this lesson
        val spelled = if (ui.log.furiganaFirst || ui.log.screenReader) {
            emptySet()
        } else {
            lesson.words
                .withIndex()
                .filter { it.value.ruby && it.index !in ui.newKanji }
                .map { Item.word(it.value.meaning.id) }
                .toHashSet()
        }
        // Without a cached model, a take is wanted only when this lesson has new kanji.
        return cachedModel?.wantsTake(list, spelled, takenItems) ?: ui.newKanji.isNotEmpty()
    }

    fun understoodAfterAll() = action {
        val lesson = requireNotNull(mutable.value.lesson)
        if (!mutable.value.canWithdraw) return@action
        val pid = session.presentationId
        val now = System.currentTimeMillis()
        db.withTransaction { dao.recordUnderstood(pid, now, lesson) }
        syncItem()
        notice("Answer changed to Yes", "Undo", pid) { undoWithdraw(pid) }
        enter()
    }

    private fun undoWithdraw(pid: Long) = action {
        // Undo applies only while the same presentation is still Answered and no take has been
        // recorded since the withdrawal.
        if (session.presentationId != pid ||
            mutable.value.step != Step.Answered ||
            mutable.value.log.takes > 0
        ) {
            return@action
        }
        val now = System.currentTimeMillis()
        db.withTransaction { dao.recordUndo(pid, now) }
        syncItem()
    }

}
