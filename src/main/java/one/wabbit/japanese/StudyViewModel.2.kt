package one.wabbit.japanese

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import android.view.accessibility.AccessibilityManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.room.withTransaction
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class StudyViewModel(
    application: Application,
    databaseName: String,
    val edition: Edition,
    val corpora: CorpusStore,
) : AndroidViewModel(application) {
    companion object {
        fun preferencesName(databaseName: String): String {
            // The default database keeps a fixed preferences name; any other gets one from its
            // name, e.g. "n5.sqlite" gives "preferences-n5.sqlite", so databases never share
            // preferences.
            if (databaseName == "study.sqlite") return "study-preferences"
            return "preferences-$databaseName"
        }
    }

    lateinit var corpus: Corpus
    lateinit var session: StudySession

    val db = ProgressDatabase.open(application, databaseName)
    val dao = db.progress()

    private val mutex = Mutex()

    private val preferences =
        application.getSharedPreferences(preferencesName(databaseName), Context.MODE_PRIVATE)

    private val mutable = MutableStateFlow(StudyUi(prefs = loadPrefs()))
    val ui = mutable.asStateFlow()
    private val meterState = MutableStateFlow(RecordingMeter())
    val meter = meterState.asStateFlow()
    /** One-off notices for the screen. */
    private val noticeChannel = Channel<Notice>(8)
    val notices = noticeChannel.receiveAsFlow()

    private val player = ExoPlayer.Builder(application)
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true,
        )
        .setHandleAudioBecomingNoisy(true)
        .build()
    /**
     * True while the player holds the user's own recording, not the sentence audio; it decides
     * which UI flag and notice apply.
     */
    private var playingOwn = false

    private val capture = VoiceCapture()
    private val recognizer = LocalRecognizer(application)
    private val audio = application.getSystemService(AudioManager::class.java)
    private val accessibility = application.getSystemService(AccessibilityManager::class.java)

    private var dictationContext: Deferred<Dictation.Context>? = null

    @Volatile
    var wordings = Wordings.empty
        private set

    /** Study items per stage. */
    private val stageItems = mutableMapOf<String, MutableSet<Item>>()

    private var met = emptySet<String>()

    @Volatile
    private var cachedModel: LearnerModel? = null

    private val skips = mutableMapOf<String, Int>()

    private var readIds = emptySet<String>()
    private val pageReadsState = MutableStateFlow(emptyMap<String, Int>())
    val pageReads = pageReadsState.asStateFlow()

    private val takenItems = HashSet<Item>()
    private val firstChecks = HashMap<Long, Job>()

    init {
        // Practice recordings from an earlier run are removed before anything can create new ones.
        application.cacheDir.listFiles()?.filter { it.name.startsWith("practice-") && it.extension == "wav" }
            ?.forEach { it.delete() }

        viewModelScope.launch {
            // Merge the stored page reads into the current map, retrying if it changed meanwhile.
            val flow = pageReadsState
            while (true) {
                val from = flow.value
                val queried = dao.pageReads().associate { it.slug to it.version }
                // Map plus lets the right side win, so page versions recorded in memory while the
                // query ran override stored ones; the loop retries if the map changed meanwhile.
                if (flow.compareAndSet(from, queried + from)) break
            }
        }
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                mutable.update {
                    it.copy(
                        playing = isPlaying && !playingOwn,
                        playingPractice = isPlaying && playingOwn,
                    )
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                // Recording is offered again only after sentence audio ends, never after playback
                // of the user's own take.
                if (state == Player.STATE_ENDED && !playingOwn) recordReadySoon()
            }

            override fun onPlayerError(error: PlaybackException) {
                if (!playingOwn) recordReadySoon()
                mutable.update {
                    it.copy(
                        notice = if (playingOwn) "Couldn't play your recording." else "Couldn't play the audio for this sentence.",
                        noticeRetry = !playingOwn,
                        noticeDismissed = false,
                    )
                }
            }
        })

        action {
            // Startup timing hook; does nothing.
            fun phase(since: Long, step: String) {}

            val started = SystemClock.elapsedRealtime()
            // The corpus must be loaded before setup and before the session check, which compares
            // against its release.
            corpus = withContext(Dispatchers.IO) { loadCorpus() }
            phase(started, "corpus loaded")
            withContext(Dispatchers.Default) { finishCorpusSetup(started) }
            dictationContext =
                viewModelScope.async(Dispatchers.Default) { loadDictation() }
            db.withTransaction { prepareProgress() }

            // A saved session of another corpus release is replaced by a fresh one.
            session = dao.session()?.takeIf { candidate ->
                candidate.release == corpus.release
            } ?: StudySession(sessionId = UUID.randomUUID().toString(), release = corpus.release)

            if (session.currentId == null) {
                // A model is built only when a plan is needed for the missing current item.
                val ready = needsPlan(session)
                val model = if (ready) modelOrNull() else null
                session = db.withTransaction { saveModel(model) }
            }

            // Presentation ids of saved sessions and the current one; their recordings are kept.
            val live = buildSet {
                for (each in dao.sessions()) add(each.presentationId)
                add(session.presentationId)
            }
            withContext(Dispatchers.IO) { staleCacheFiles() }.forEach { file ->
                val id = file.name.substringAfter('-').substringBefore('.').toLongOrNull()
                    ?: return@forEach
                when {
                    // This branch falls through to the deletion check below, which keeps the
                    // current presentation's first take because its id is in live.
                    !file.name.startsWith("first-") || id == session.presentationId -> {}
                    // First takes of other presentations are left to the later check.
                    else -> {
                        checkFirstLater(id)
                        return@forEach
                    }
                }
                // Any other file is deleted only when no saved or current session still refers to
                // its presentation.
                if (id !in live) file.delete()
            }

            refresh()
            phase(started, "first screen")
            if (edition.speechCheck) viewModelScope.launch(Dispatchers.IO) { speechCheck(application) }
            if (edition == Edition.Japanese) {
                viewModelScope.launch(Dispatchers.IO) { japaneseSetup() }
            }
            // Prewarming runs only when startup did not already build a model.
            if (cachedModel == null) viewModelScope.launch { prewarmModel() }
        }
    }
}
