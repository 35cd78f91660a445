package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import androidx.room.withTransaction
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudyViewModel(application: Application) : AndroidViewModel(application) {

    private val db = openDatabase(application)
    private val dao = db.progressDao()

    private val mutable = MutableStateFlow(StudyUi())

    private lateinit var session: StudySession

    private val player: ExoPlayer = ExoPlayer.Builder(application).build()

    /** What Undo restores to — the screen the last answer left. */
    private var previous: Previous? = null

    /** How often each activity has been skipped. */
    private val skips = mutableMapOf<String, Int>()

    /** Set when the learner leaves mid-lesson; [leftItem] is the presentation left on,
     *  so [resumeStudy] and [libraryOpened] can log what happens on the way back. */
    private var left = false
    private var leftItem = 0L

    fun startFluency(listen: Boolean) {
        if (mutable.value.step != Step.Offer) return
        event("FluencyStart", if (listen) "listen" else "read", preview = true)
        viewModelScope.launch {
            delay(150)
            playLine()
        }
    }

    fun fluencyNext() {
        val value = mutable.value
        if (value.step != Step.Fluency) return
        val fluencyLine = value.log.fluencyLine
        player.stop()
        // The last line of the scene moves on instead of playing another.
        if (fluencyLine + 1 >= value.scene.size) {
            event("FluencyLine", fluencyLine.toString())
            next()
            return
        }
        event("FluencyLine", fluencyLine.toString(), preview = true)
        mutable.update { it.copy(lineShown = false) }
        viewModelScope.launch {
            delay(150)
            playLine()
        }
    }

    fun showLineText() {
        // ShowText is logged once per line; lineShown is reset when the next line starts.
        if (mutable.value.lineShown) return
        mutable.update { it.copy(lineShown = true) }
        event("ShowText", mutable.value.log.fluencyLine.toString())
    }

    fun lookUp(line: Lesson, index: Int) {
        event("LookedUp", "${line.id}:$index")
    }

    fun playLine() {
        val value = mutable.value
        // An index past the scene plays nothing.
        val line = value.scene.getOrNull(value.log.fluencyLine) ?: return
        playAudio(line, true)
    }

    fun next() {
        val step = mutable.value.step
        // Read, Unpack, Recall, Listen and Prompt ignore next() entirely; only the other steps
        // stop audio, drop any pending speech and advance.
        if (step != Step.Read && step != Step.Unpack && step != Step.Recall && step != Step.Listen &&
            step != Step.Prompt
        ) {
            player.stop()
            discardSpeech()
            action { advance() }
        }
    }

    fun skipFluency() {
        if (mutable.value.step != Step.Offer) return
        next()
    }

    fun undo() {
        val previous = previous
        // Undo is refused while recording.
        if (previous == null || mutable.value.recording) return
        player.stop()
        discardSpeech()
        action {
            val now = System.currentTimeMillis()
            val reopened = db.withTransaction { reopen(previous, now) }
            previous.paused?.let { resume(it) }
            // Undoing a skip gives the activity its skip back.
            if (previous.skipped) {
                dao.presentation(previous.presentationId)?.activity?.let { activity ->
                    skips[activity] = ((skips[activity] ?: 1) - 1).coerceAtLeast(0)
                }
            }
            session = reopened
            // Clearing this means a second undo does nothing until another answer sets it again.
            this.previous = null
            refresh()
        }
    }

    fun leave() {
        if (!::session.isInitialized) return
        val value = mutable.value
        stopForBackground()
        // The left flag makes repeated leaves log nothing more until resumeStudy clears it, though
        // audio is still stopped each time.
        if (value.lesson == null || left) return
        left = true
        leftItem = 0L
        when (value.step) {
            // Here the item is set aside and advanced past, so leftItem stays 0 and no Return is
            // logged.
            Step.Listen, Step.Recall, Step.Prompt -> action {
                val event = StudyEvent(
                    presentationId = session.presentationId,
                    kind = "SetAside",
                    time = System.currentTimeMillis()
                )
                advance(onto = event, force = true, fluency = true)
            }
            else -> {
                leftItem = session.presentationId
                event("Leave")
            }
        }
    }

    fun resumeStudy() {
        mutable.update { it.copy(backgrounded = false) }
        if (::session.isInitialized && left) {
            left = false
            val step = mutable.value.step
            val leftItem = leftItem
            // Return is logged only if the learner comes back to the same presentation they left
            // on.
            if (leftItem != 0L && leftItem == session.presentationId) {
                event("Return")
            }
            this.leftItem = 0L
            if (step == Step.Listen) autoPlay(true)
        }
    }

    fun libraryOpened() {
        val step = mutable.value.step
        if (left && leftItem == session.presentationId && mutable.value.lesson != null &&
            (step == Step.Read || step == Step.Unpack || step == Step.Answered)
        ) {
            event("Book")
        }
    }
}
