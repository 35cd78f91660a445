package one.wabbit.japanese

import android.app.Application
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Incremented whenever a take or its recognition is abandoned or interrupted, so each new take
     * gets a fresh count.
     */
    private var attempt = 0L
    private var autoPlayJob: Job? = null
    private var awaitingReady = false
    private lateinit var corpus: Corpus
    private var focus: AudioFocusRequest? = null
    private var meterJob: Job? = null
    private var ownRecording: File? = null
    // True while the user's own take is playing.
    private var playingOwn = false
    private var previous: Previous? = null
    private var readyJob: Job? = null
    lateinit var session: StudySession
    private var speechJob: Job? = null
    private val edition: Edition
    private val db: ProgressDatabase
    private val preferences: SharedPreferences
    private val mutable: MutableStateFlow<StudyUi>
    private val meterState: MutableStateFlow<RecordingMeter>
    private val player: ExoPlayer
    private val capture: VoiceCapture
    private val recognizer: LocalRecognizer
    private val audio: AudioManager?

    fun cancelRecognition() {
        // No-op unless recognition is running. Only the recognition job stops, and ownRecording is
        // kept, so the take can still be replayed.
        if (!mutable.value.recognizing) return
        speechJob?.cancel()
        speechJob = null
        attempt += 1
        mutable.update { it.copy(recognizing = false, speechError = "Stopped waiting. Your recording is kept.") }
    }

    /**
     * Always false below Android Q. From Q on, true at THERMAL_STATUS_MODERATE or any hotter
     * status.
     */
    private fun thermalThrottling(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            getApplication<Application>().getSystemService(PowerManager::class.java)!!.currentThermalStatus >=
            PowerManager.THERMAL_STATUS_MODERATE

    private fun stopMeter() {
        meterJob?.cancel()
        meterJob = null
        meterState.value = RecordingMeter()
    }

    private fun requestFocus() {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .build()
        // Kept so abandonFocus releases this same request. With no AudioManager, focus is never
        // requested.
        focus = request
        audio?.requestAudioFocus(request)
    }

    private fun abandonFocus() {
        focus?.let { audio?.abandonAudioFocusRequest(it) }
        focus = null
    }

    fun microphoneDenied(permanently: Boolean) {
        // Only a permanent denial is saved. A plain denial just shows a message and can be asked
        // again.
        event("MicFailure", if (permanently) "denied permanently" else "denied")
        if (permanently) preferences.edit().putBoolean("micBlocked", true).apply()
        mutable.update {
            it.copy(
                speechError =
                if (permanently) "Microphone access is off for this app. You can turn it on in Settings, or turn speaking off."
                else "Microphone permission is needed to record. You can still continue studying.",
                micBlocked = permanently,
            )
        }
    }

    fun microphoneAllowed() {
        // Clears the flag saved by a permanent denial, once access is granted again.
        if (micBlocked()) preferences.edit().remove("micBlocked").apply()
    }

    fun replayMine() {
        // Ignored while a take is recording. A missing or deleted file plays nothing.
        if (mutable.value.recording) return
        if (awaitingReady) recordReadySoon()
        val file = ownRecording?.takeIf { it.exists() } ?: return
        playingOwn = true
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        // The user's own take always plays at normal speed, whatever the saved speed preference
        // is.
        player.playbackParameters = PlaybackParameters(1f)
        player.prepare()
        player.play()
    }

    // Clear the transient speech message.
    fun dismissSpeechMessage() {
        mutable.update { it.copy(speechError = null) }
    }

    // Hard stop when the activity goes to the background. Stops playback and
    // discards any take in progress.
    fun stopForBackground() {
        // Read before anything is stopped. If no take was recording, only playback and auto-play
        // stop, and the recording and recognition are left alone.
        val wasRecording = mutable.value.recording
        player.stop()
        autoPlayJob?.cancel()
        if (awaitingReady) recordReadySoon()
        if (!wasRecording) return
        attempt += 1
        capture.stop()
        speechJob?.cancel()
        stopMeter()
        abandonFocus()
        mutable.update { it.copy(recording = false, speechError = "The take was interrupted. Try again.") }
    }

    // Stops a take in progress, recognition, the level meter and audio focus,
    // and forgets the user's own recording.
    private fun discardSpeech() {
        attempt += 1
        capture.stop()
        speechJob?.cancel()
        speechJob = null
        stopMeter()
        abandonFocus()
        readyJob?.cancel()
        awaitingReady = false
        ownRecording = null
        mutable.update {
            it.copy(
                recording = false, recognizing = false, transcript = null, speechError = null, micBlocked = false,
                hearing = false, confidence = null, heardReading = null, farSpeech = false, freshTake = true,
                speechFeedback = null,
            )
        }
    }

    // Cancels recognition of the current take and clears its result.
    private fun discardTake() {
        speechJob?.cancel()
        speechJob = null
        mutable.update { it.copy(recognizing = false, speechError = null, farSpeech = false) }
    }

    private fun loadPrefs(): StudyPrefs {
        // The old "furigana" boolean is used only when "readingAid" is absent or holds a name no
        // ReadingAid entry matches.
        val legacy = if (preferences.getBoolean("furigana", false)) ReadingAid.Furigana else ReadingAid.None
        val aid = preferences.getString("readingAid", null)
            ?.let { saved -> ReadingAid.entries.firstOrNull { it.name == saved } }
            ?: legacy
        // An aid that this edition doesn't offer falls back to None.
        val usableAid = aid.takeIf { it in edition.aids } ?: ReadingAid.None
        return StudyPrefs(
            speed = preferences.getFloat("speed", 1.0f),
            readingAid = usableAid,
            grammarOpen = preferences.getBoolean("grammarOpen", false),
            autoPlay = preferences.getBoolean("autoPlay", false),
            sentenceSize = preferences.getInt("sentenceSize", 32),
            mirrored = preferences.getBoolean("mirrored", false),
            checkSpeech = preferences.getBoolean("checkSpeech", true),
            speakStep = preferences.getBoolean("speakStep", true),
            listening = preferences.getBoolean("listening", true),
            furiganaFirst = preferences.getBoolean("furiganaFirst", false),
            readThroughs = preferences.getBoolean("readThroughs", true),
            // Falls back to the saved reading aid, then to furigana.
            readingStyle = preferences.getString("readingStyle", null)
                ?.let { saved -> ReadingAid.entries.firstOrNull { it.name == saved } }
                ?.takeIf { it != ReadingAid.None && it in edition.aids }
                ?: preferences.getString("readingAid", null)
                    ?.let { saved -> ReadingAid.entries.firstOrNull { it.name == saved } }
                    ?.takeIf { it != ReadingAid.None && it in edition.aids }
                ?: ReadingAid.Furigana,
        )
    }

    private fun updatePrefs(change: (StudyPrefs) -> StudyPrefs) {
        val next = change(mutable.value.prefs)
        mutable.update { it.copy(prefs = next) }
        // Every key is rewritten on each change. The old "furigana" key is dropped so it can't
        // feed loadPrefs again.
        preferences.edit()
            .putFloat("speed", next.speed)
            .putString("readingAid", next.readingAid.name)
            .remove("furigana")
            .putBoolean("grammarOpen", next.grammarOpen)
            .putBoolean("autoPlay", next.autoPlay)
            .putInt("sentenceSize", next.sentenceSize)
            .putBoolean("mirrored", next.mirrored)
            .putBoolean("checkSpeech", next.checkSpeech)
            .putBoolean("speakStep", next.speakStep)
            .putBoolean("listening", next.listening)
            .putBoolean("furiganaFirst", next.furiganaFirst)
            .putBoolean("readThroughs", next.readThroughs)
            .putString("readingStyle", next.readingStyle.name)
            .apply()
    }

    override fun onCleared() {
        // Stops capture, recognition, the meter and focus before the player and database are
        // released.
        discardSpeech()
        // Runs on a scope of its own on the IO dispatcher, so the close is off the main thread and
        // is not tied to this view model's lifetime.
        CoroutineScope(Dispatchers.IO).launch { recognizer.close() }
        player.release()
        db.close()
    }

    // Stages that have at least one lesson in the loaded corpus; "All" is always kept.
    val stages: List<String>
        get() {
            // Before the corpus loads, only "All" is offered. Otherwise the order follows STAGES.
            if (!::corpus.isInitialized) return listOf("All")
            return STAGES.filter { stage -> stage == "All" || corpus.lessons.any { it.stage == stage } }
        }

    private data class Previous(
        val session: StudySession,
        val presentationId: Long,
        val skipped: Boolean,
        val restKey: String?,
        val rest: TaskRest?,
        val returnBefore: SentenceReturn?,
        val paused: String? = null,
    )

    companion object {
        val STAGES: List<String>

        /**
         * The default database keeps "study-preferences". Any other name gets its own file, e.g.
         * "b.sqlite" gives "preferences-b.sqlite".
         */
        fun preferencesName(databaseName: String): String =
            if (databaseName == "study.sqlite") "study-preferences" else "preferences-$databaseName"
    }
}
