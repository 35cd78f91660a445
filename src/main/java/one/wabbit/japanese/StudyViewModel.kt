package one.wabbit.japanese

import android.app.Application
import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.view.accessibility.AccessibilityManager
import androidx.lifecycle.AndroidViewModel
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex

class StudyViewModel(application: Application) : AndroidViewModel(application) {

    internal val corpora = CorpusStore()
    internal val db = ProgressDatabase.open(application)
    internal val dao = db.dao

    /**
     * This Mutex is not reentrant: locking it again from a coroutine that already holds it
     * suspends forever.
     */
    private val mutex = Mutex()

    /**
     * Each notice goes to only one collector of notices, and sends do not suspend until the buffer
     * is full.
     */
    private val noticeChannel = Channel<Notice>(Channel.BUFFERED)
    val notices: Flow<Notice> = noticeChannel.receiveAsFlow()

    internal var corpus: Corpus? = null
    @Volatile
    internal var wordings: Wordings? = null
    internal var catalog: List<ItemInfo>? = null

    internal var cardItems: Map<String, Item>? = null

    // Corpus items by stage.
    private val stageItems = mutableMapOf<String, Set<Item>>()

    // Cached met ids, skip counts and read ids.
    private var met: Set<String>? = null
    private val skips = mutableMapOf<String, Int>()
    private var readIds: Set<String>? = null

    private val pageReadsState = MutableStateFlow<Map<String, Int>>(emptyMap())
    /**
     * Read-only view, so only this class can change the counts.
     */
    val pageReads: StateFlow<Map<String, Int>> = pageReadsState

    // Where the session is.
    private val mutable = MutableStateFlow(StudyUi())
    /**
     * Read-only view; only this class updates the session state.
     */
    val ui: StateFlow<StudyUi> = mutable

    // The corpus chosen to study. It determines which database to use.
    private val edition: Edition = edition(application)

    // The one open session.
    internal var session: StudySession? = null
    internal var previous: Previous? = null

    private var speechJob: Job? = null
    private var reviewing = false
    private var reviewEnded = false

    private var notNows = 0
    private var recognitions = 0
    private var left = false
    private var leftItem = 0L
    private var attempt = 0L

    // Pending first checks, by item.
    internal val firstChecks = HashMap<Long, Job>()
    private var heatHintShown = false

    @Volatile
    private var cachedModel: LearnerModel? = null
    @Volatile
    private var kanjiStore: KanjiStore? = null
    @Volatile
    private var kanjiTried = false

    private var retryBlock: (suspend () -> Unit)? = null

    private val player = ExoPlayer.Builder(application).build()
    private val capture = VoiceCapture(application)

    // Local speech-to-text.
    private val recognizer = LocalRecognizer.available()?.let { LocalRecognizer(application, it) }

    private var dictationContext: Deferred<Dictation.Context>? = null

    private var ownRecording: File? = null
    private val takenItems = HashSet<Item>()
    private var playingOwn = false
    private var autoPlayJob: Job? = null
    private var readyJob: Job? = null

    // The recording level meter.
    private val meterState = MutableStateFlow(RecordingMeter(listOf(emptyList())))
    val meter: StateFlow<RecordingMeter> = meterState
    private var meterJob: Job? = null

    private var awaitingReady = false

    private val audio = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var focus: AudioFocusRequest? = null

    private val accessibility = application.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    /**
     * Each edition gets its own preferences file, named from its database: "study.sqlite" uses
     * "study-preferences", any other name such as "a.sqlite" uses "preferences-a.sqlite".
     */
    private val preferences =
        application.getSharedPreferences(preferencesName(edition.database), Context.MODE_PRIVATE)

    companion object {
        private const val HOUR = 3_600_000L
        // HOUR is a Long, so this is Long arithmetic: 24 * 3_600_000 = 86_400_000 ms.
        private const val DAY = 24 * HOUR

        // 20 seconds.
        const val READY_FALLBACK_MS = 20_000L

        // 3 seconds.
        const val RECORD_AGAIN_MS = 3_000L

        private const val FIRST = "first"

        // The study stages, including the combined "All".
        val STAGES = listOf("All", "Foundation", "EverydayIntermediate", "AdvancedConversation", "ReadingExtension")

        // The preferences file name for an edition's database.
        fun preferencesName(databaseName: String): String =
            if (databaseName == "study.sqlite") "study-preferences" else "preferences-$databaseName"
    }
}
