package one.wabbit.japanese

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Delay after a ready signal before the UI is marked ready. */
private const val READY_MAX_MS = 3_000L

/** Stop waiting for a ready signal after this long. */
private const val READY_TIMEOUT_MS = 20_000L

class StudyViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var dao: ProgressDao
    private lateinit var edition: Edition
    private lateinit var player: ExoPlayer

    private lateinit var session: StudySession

    // ---- Page reading ----
    private val pageReadsState = MutableStateFlow<Map<String, Int>>(emptyMap())

    fun markPageRead(page: GrammarPage) {
        // The map holds the last recorded hash per slug, so a page is recorded again only after
        // its contentHash changes.
        if (pageReadsState.value[page.slug] == page.contentHash) return
        // State is updated before the write is launched, so repeat calls made while the write is
        // pending return early above.
        pageReadsState.update { it + (page.slug to page.contentHash) }
        viewModelScope.launch {
            dao.putPageRead(PageRead(page.slug, page.contentHash, System.currentTimeMillis()))
        }
    }

    private val mutable = MutableStateFlow(StudyUi(initial = true))

    // ---- Audio ----

    private var autoPlayJob: Job? = null

    private var playingOwn = false

    fun playExample(lesson: Lesson) {
        val s = mutable.value
        if (s.recording) return
        // Only a replay of the lesson now showing is logged; playing any other lesson just plays
        // it.
        if (lesson.id == s.lesson?.id) {
            // The current item's log is only touched when it isn't waiting on a recording or locked.
            if (s.log.recordFirst || s.log.locked) return
            event("Play", counted = true) { it.copy(listened = true) }
        }
        // A pending auto-play is cancelled so it can't restart audio over this playback.
        autoPlayJob?.cancel()
        playingOwn = false
        player.setMediaItem(
            MediaItem.fromUri(Uri.parse("asset:///${lesson.audioPath}"))
        )
        player.setPlaybackParameters(PlaybackParameters(mutable.value.prefs.speed))
        player.prepare()
        player.play()
    }

    private fun playAudio(lesson: Lesson, counted: Boolean, automatic: Boolean = false) {
        if (mutable.value.recording) return
        autoPlayJob?.cancel()
        playingOwn = false
        player.setMediaItem(MediaItem.fromUri(Uri.parse("asset:///${lesson.audioPath}")))
        player.setPlaybackParameters(PlaybackParameters(mutable.value.prefs.speed))
        player.prepare()
        player.play()
        // No event can be logged before the session exists; the audio still plays.
        if (counted && ::session.isInitialized) {
            event(if (automatic) "AutoPlay" else "Play", counted = true) { it.copy(listened = true) }
        }
    }

    private fun autoPlay(force: Boolean = false) {
        autoPlayJob?.cancel()
        if (!force && !mutable.value.prefs.autoPlay) return
        // Captured before the delay so a presentation change during the 300 ms is detected below.
        val presentation = session.presentationId
        autoPlayJob = viewModelScope.launch {
            // A new autoPlay call within these 300 ms cancels this job, so only the latest request
            // plays.
            delay(300)
            val s = mutable.value
            // Only play if the same presentation is still showing.
            if (session.presentationId == presentation && s.lesson != null && !s.recording) {
                playAudio(s.lesson, counted = true, automatic = true)
            }
        }
    }

    /** Set while the UI waits for a ready signal. */
    private var awaitingReady = false

    private var readyJob: Job? = null

    /** Marks the UI not ready until a ready signal arrives or the timeout passes. */
    private fun awaitReady() {
        awaitingReady = true
        mutable.update { it.copy(ready = false) }
        readyJob?.cancel()
        readyJob = viewModelScope.launch {
            delay(READY_TIMEOUT_MS)
            // Clearing the flag on timeout makes a ready signal that arrives later a no-op.
            awaitingReady = false
            mutable.update { it.copy(ready = true) }
        }
    }

    /** Ends the wait started by [awaitReady], marking the UI ready after a short delay. */
    private fun recordReadySoon() {
        // Only the first signal after awaitReady counts; a signal at 5 s marks the UI ready at 8
        // s, and with no signal it is ready at 20 s.
        if (!awaitingReady) return
        awaitingReady = false
        // Cancels the 20 s timeout so ready isn't set twice.
        readyJob?.cancel()
        readyJob = viewModelScope.launch {
            delay(READY_MAX_MS)
            mutable.update { it.copy(ready = true) }
        }
    }

    fun setReadingAid(aid: ReadingAid) {
        // A chosen aid is also remembered as the reading style.
        updatePrefs { it.copy(readingAid = aid,
            readingStyle = if (aid != ReadingAid.None) aid else it.readingStyle) }
        // Readings show at once only once the item is answered.
        if (aid != ReadingAid.None && mutable.value.step == Step.Answered) showReadings()
    }

    /** Shows or hides the current item's readings. */
    fun toggleReadings() {
        val s = mutable.value
        // Does nothing when the edition has no aids or in the Read, Unpack and Recall steps.
        if (edition.aids.isEmpty() || s.step == Step.Read ||
            s.step == Step.Unpack || s.step == Step.Recall) return
        val showing = readingsAid(s) != ReadingAid.None
        when {
            !showing && s.prefs.readingAid != ReadingAid.None -> showReadings()
            showing -> setReadingAid(ReadingAid.None)
            else -> setReadingAid(s.prefs.readingStyle)
        }
    }

    /** Sets the reading style; an aid already showing switches to it. */
    fun setReadingStyle(style: ReadingAid) {
        // None can't be a style, and only aids the edition offers are accepted.
        if (style == ReadingAid.None || style !in edition.aids) return
        updatePrefs { it.copy(readingStyle = style,
            readingAid = if (it.readingAid != ReadingAid.None) style else ReadingAid.None) }
    }

    fun toggleGrammar() = updatePrefs { it.copy(grammarOpen = !it.grammarOpen) }

    fun setAutoPlay(on: Boolean) = updatePrefs { it.copy(autoPlay = on) }
    fun setSentenceSize(size: Int) = updatePrefs { it.copy(sentenceSize = size) }
    fun setMirrored(on: Boolean) = updatePrefs { it.copy(mirrored = on) }
    fun setCheckSpeech(on: Boolean) = updatePrefs { it.copy(checkSpeech = on) }
    fun setSpeakStep(on: Boolean) {
        updatePrefs { it.copy(speakStep = on) }
        // An item still waiting on a recording is released once speaking is off.
        if (!on && mutable.value.log.recordFirst) notNow()
    }

    fun setListening(on: Boolean) = updatePrefs { it.copy(listenStep = on) }
    fun setFuriganaFirst(on: Boolean) = updatePrefs { it.copy(furiganaFirst = on) }
    fun setReadThroughs(on: Boolean) = updatePrefs { it.copy(readThroughs = on) }

    fun speed(value: Float) {
        updatePrefs { it.copy(speed = value) }
        // While playingOwn is set, only the preference changes; the next playExample or playAudio
        // applies it.
        if (!playingOwn) player.setPlaybackParameters(PlaybackParameters(value))
    }

    /** Turns the speaking step off, leaves the prompt if it is showing, and tells the user. */
    fun turnSpeakingOff() {
        // Read before setSpeakStep, which may call notNow and move the item off the prompt.
        val voice = mutable.value.step == Step.Prompt
        setSpeakStep(false)
        if (voice) cantNow()
        notice("Speaking is off. Turn it back on in Settings.")
    }

    /** Resumes study and looks for reviews when no lesson is up and the session isn't finished. */
    fun continueStudy() {
        resumeStudy()
        if (::session.isInitialized && mutable.value.lesson == null && !mutable.value.finished) {
            checkForReviews()
        }
    }

}
