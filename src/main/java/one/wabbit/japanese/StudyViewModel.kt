/*
 * Drives a language-study screen. It loads a lesson corpus and the learner's saved session from a
 * Room database, picks the next lesson or planned activity, and records answers, marks, takes and
 * ratings as rows and events. The results go out as a StudyUi state flow plus one-off notices.
 * User actions pass through action(), which marks the UI busy and runs the block under one mutex;
 * event writes, take commits and speech checks take the same mutex, so database steps land in call
 * order. After each change, refresh() and syncItem() rebuild screen state from the database with
 * compare-and-set loops, while an ExoPlayer, VoiceCapture and LocalRecognizer play audio and
 * record and transcribe takes, with an attempt token dropping results from older takes.
 */
package one.wabbit.japanese

import android.app.Application
import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.view.accessibility.AccessibilityManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.room.withTransaction
import java.io.File
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Delay after a ready signal before the UI is marked ready. */
private const val READY_MAX_MS = 3_000L

/** Stop waiting for a ready signal after this long. */
private const val READY_TIMEOUT_MS = 20_000L

/**
 * Each instance opens its own progress database and preferences file, both derived from
 * databaseName, and closes the database in onCleared. edition gates the speech check, kanji
 * lookups and the reading aids offered throughout.
 */
class StudyViewModel(
    application: Application,
    databaseName: String,
    val edition: Edition,
    val corpora: CorpusStore,
) : AndroidViewModel(application) {
    companion object {
        // The study stages, including the combined "All".
        val STAGES = listOf("All", "Foundation", "EverydayIntermediate", "AdvancedConversation", "ReadingExtension")

        /**
         * Gives each database its own settings file. "study.sqlite" maps to the fixed name
         * "study-preferences". Any other name gets a prefix, so "demo.sqlite" gives
         * "preferences-demo.sqlite".
         */
        fun preferencesName(databaseName: String): String {
            if (databaseName == "study.sqlite") return "study-preferences"
            return "preferences-$databaseName"
        }
    }

    /**
     * Assigned by the startup action on the IO dispatcher. Members that may run before that check
     * ::corpus.isInitialized first, such as stages, metKanji and corpusOrNull.
     */
    lateinit var corpus: Corpus
    /**
     * The current study session. It is replaced by advance, choose, undo, reviewOnly and the stage
     * calls, each of which has already stored the new value through the dao. Code that can run
     * before startup ends guards with ::session.isInitialized.
     */
    lateinit var session: StudySession

    /**
     * Opened at construction, so every later call may use it directly; onCleared closes it after
     * releasing the player.
     */
    val db = ProgressDatabase.open(application, databaseName)
    val dao = db.progress()

    /**
     * Serialises database work. The block of every action, every event write, the take commit in
     * record(), the attempt write in recognize(), and the Take-detail reads in restoreTake,
     * checkFirstLater and checkTake all lock it. Rows are therefore stored in call order, and
     * syncItem never reads a step half done.
     */
    private val mutex = Mutex()

    /**
     * Holds the settings read by loadPrefs and written by updatePrefs. It also holds per-activity
     * pause deadlines under "paused.<activity>" and the micBlocked flag.
     */
    private val preferences =
        application.getSharedPreferences(preferencesName(databaseName), Context.MODE_PRIVATE)

    /**
     * The initial prefs come from loadPrefs, which reads preferences and edition. This property
     * must therefore stay below preferences in declaration order, or loadPrefs would see an
     * uninitialised field.
     */
    private val mutable = MutableStateFlow(StudyUi(prefs = loadPrefs()))
    val ui = mutable.asStateFlow()
    /**
     * Level and elapsed seconds of the take in progress. meterJob samples them every 100 ms, and
     * stopMeter resets them to an empty RecordingMeter.
     */
    private val meterState = MutableStateFlow(RecordingMeter())
    val meter = meterState.asStateFlow()
    private var meterJob: Job? = null
    /** One-off notices for the screen. */
    private val noticeChannel = Channel<Notice>(8)
    /**
     * notice() uses trySend on a channel of capacity 8, so when eight notices wait unread, further
     * ones are dropped instead of suspending. receiveAsFlow hands each notice to only one
     * collector.
     */
    val notices = noticeChannel.receiveAsFlow()

    /**
     * Passing true with the audio attributes lets ExoPlayer request and give up audio focus for
     * playback. setHandleAudioBecomingNoisy pauses playback when the audio output becomes noisy,
     * for example when headphones are unplugged.
     */
    private val player = ExoPlayer.Builder(application)
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true,
        )
        .setHandleAudioBecomingNoisy(true)
        .build()
    /**
     * True while the player holds the learner's own take rather than sentence audio. The listener
     * uses it to split playing from playingMine, to skip the ready signal, and to word errors.
     * speed() leaves the player at 1× while it is set.
     */
    private var playingOwn = false
    /**
     * The delayed auto-play started by autoPlay(). Any manual playback, a new take or a background
     * stop cancels it.
     */
    private var autoPlayJob: Job? = null
    /** Set while the UI waits for a ready signal. */
    private var awaitingReady = false
    /**
     * Holds either the timeout job from awaitReady or the short-delay job from recordReadySoon;
     * starting one cancels the other.
     */
    private var readyJob: Job? = null

    private val capture = VoiceCapture()
    private val recognizer = LocalRecognizer(application)
    private val audio = application.getSystemService(AudioManager::class.java)
    /**
     * Non-null only between requestFocus() in record() and abandonFocus(), so abandoning twice is
     * harmless.
     */
    private var focus: AudioFocusRequest? = null
    /**
     * Read in start(): when touch exploration is on, the Start event of a new presentation carries
     * "screenReader".
     */
    private val accessibility = application.getSystemService(AccessibilityManager::class.java)

    /**
     * Started during startup and awaited with !! by syncItem and checkDictation. Those calls
     * therefore rely on startup having assigned it first.
     */
    private var dictationContext: Deferred<Dictation.Context>? = null

    @Volatile
    internal var wordings = Wordings.Empty
    /**
     * Filled by loadCatalogAndCardKeys during startup and passed to LearnerModel.build. updateDue
     * and knowledge check isInitialized before touching it.
     */
    internal lateinit var catalog: List<ItemInfo>
    /** Items by card key. */
    internal lateinit var cardItems: Map<String, Item>

    /** Study items per stage. */
    private val stageItems = mutableMapOf<String, Set<Item>>()

    /** Meaning ids of the words in the lessons already shown in this presentation. */
    private var met = emptySet<String>()

    /**
     * The last model built by learner(). wantsTake uses it when present and otherwise falls back
     * to newKanji. Startup launches a background build when it is still null.
     */
    @Volatile
    private var cachedModel: LearnerModel? = null
    // Opened on first use; kanjiTried records that an attempt was made, so a failed open
    // is not retried.
    @Volatile private var kanjiStore: KanjiStore? = null
    /**
     * Together with synchronized(this) in kanji(), this makes the store open at most once. A
     * failed open leaves kanjiStore null with kanjiTried true, so it is never attempted again.
     */
    @Volatile private var kanjiTried = false

    /**
     * Skips per activity in this view model; advance counts only Dictation and Speak. Reaching
     * Rests.PAUSE_AFTER offers a pause. The counts are not stored, so a new view model starts from
     * zero.
     */
    private val skips = mutableMapOf<String, Int>()

    /**
     * Lesson ids shown so far. refresh() seeds it from dao.shownLessons, and finish() grows it.
     * context(), exampleVisible() and metKanji() use it to decide what the learner may see.
     */
    private var readIds = emptySet<String>()
    /**
     * Grammar page slug to the content hash last read. A page counts as read only while its stored
     * hash equals the page's current contentHash.
     */
    private val pageReadsState = MutableStateFlow(emptyMap<String, Int>())
    val pageReads = pageReadsState.asStateFlow()

    // The item just left, and how it was left.
    internal var previous: Previous? = null
    /**
     * True during a run started by reviewOnly. choose() clears it and sets reviewEnded when the
     * plan runs out or a Resume entry is taken. refresh() consumes reviewEnded once into
     * reviewDone.
     */
    private var reviewing = false
    private var reviewEnded = false
    /**
     * NotNow presses in this view model. Because the check is "== 2", only the second press offers
     * to pause speaking; later presses do not offer again.
     */
    private var notNows = 0
    /**
     * Counts transcriptions so that the first one is left out of the slowness test in recognize().
     */
    private var recognitions = 0
    /**
     * Keeps the heat hint to at most one showing per view model.
     */
    private var heatHintShown = false
    /** Set when the learner leaves mid-lesson; [leftItem] is the presentation left on,
     *  so [resumeStudy] and [libraryOpened] can log what happens on the way back. */
    private var left = false
    /**
     * Zero when there is nothing to log. It is set only when leave() logs a Leave event, so Return
     * and Book events refer to that presentation alone.
     */
    private var leftItem = 0L
    // The operation that last failed, kept so it can be retried; null when there is nothing to retry.
    private var retryBlock: (suspend () -> Unit)? = null

    /** Token of the latest take or speech check; results for older tokens are dropped. */
    private var attempt = 0L
    /**
     * The running record or check coroutine. discardTake, discardSpeech, cancelRecognition and
     * stopForBackground cancel it.
     */
    private var speechJob: Job? = null
    /**
     * The file replayMine() plays. It is set after a take is saved or restored and cleared by
     * discardSpeech.
     */
    private var ownRecording: File? = null
    /**
     * Word items that already had a counted read-aloud take. wantsTake stops asking once every
     * word item of a lesson is here.
     */
    private val takenItems = HashSet<Item>()
    /** Running first-take checks, by presentation id. */
    internal val firstChecks = HashMap<Long, Job>()

    init {
        // At construction, every cache file named practice-*.wav is deleted; other cache files are
        // left.
        application.cacheDir.listFiles()?.filter { it.name.startsWith("practice-") && it.extension == "wav" }
            ?.forEach { it.delete() }

        // Runs outside action(), so page reads load alongside the startup action without waiting
        // for the mutex.
        viewModelScope.launch {
            // Merge the stored page reads into the current map, retrying if it changed meanwhile.
            val flow = pageReadsState
            // Optimistic merge: the loop rereads and retries whenever pageReadsState changed
            // between the read and compareAndSet.
            while (true) {
                val from = flow.value
                val queried = dao.pageReads().associate { it.slug to it.version }
                // Map plus gives the right-hand side precedence, so a page marked read in memory
                // while the query ran wins over its stored hash. For example, stored {a→1} and
                // in-memory {a→2} give {a→2}.
                if (flow.compareAndSet(from, queried + from)) break
            }
        }
        player.addListener(object : Player.Listener {
            // At most one of playing and playingMine is true, chosen by playingOwn at the time of
            // the callback.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                mutable.update {
                    it.copy(
                        playing = isPlaying && !playingOwn,
                        playingMine = isPlaying && playingOwn,
                    )
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                // The end of sentence audio ends a pending ready wait, and the record button
                // follows after the short delay in recordReadySoon.
                if (state == Player.STATE_ENDED && !playingOwn) recordReadySoon()
            }

            override fun onPlayerError(error: PlaybackException) {
                // An error on sentence audio also ends the ready wait, so recording is not held
                // back for the whole timeout. Only sentence audio gets canRetry. failureIsPlayback
                // keeps action() from clearing this message while later actions run.
                if (!playingOwn) recordReadySoon()
                mutable.update {
                    it.copy(
                        failure = if (playingOwn) "Couldn't play your recording." else "Couldn't play the audio for this sentence.",
                        canRetry = !playingOwn,
                        failureIsPlayback = true,
                    )
                }
            }
        })

        // Startup runs as the first action, so the UI stays busy and the mutex stays held until it
        // ends. If any step throws, loading ends with a full-screen error, and retry() reruns this
        // whole block from the start.
        action {
            // Startup timing hook; does nothing.
            fun phase(since: Long, step: String) {}

            // Only the no-op phase hook reads this timestamp.
            val started = SystemClock.elapsedRealtime()
            // Everything below reads corpus, so it has to be loaded before any other startup step.
            corpus = withContext(Dispatchers.IO) { loadCorpus() }
            phase(started, "corpus loaded")
            // The catalog and card keys load first because loadWordings and later planning build
            // on them; both run off the main thread.
            withContext(Dispatchers.Default) {
                loadCatalogAndCardKeys(started, ::phase)
                loadWordings(application)
            }
            // Not awaited here. Only dictation grading waits for it, so the first screen is not
            // held back.
            dictationContext =
                viewModelScope.async(Dispatchers.Default) { loadDictationContext() }
            // Sessions are migrated before dao.session() is read, so the row read next already has
            // the migrated form.
            db.withTransaction { migrateSessions() }

            // A saved session of another corpus release is replaced by a fresh one.
            session = dao.session()?.takeIf { candidate ->
                candidate.release == corpus.release
            } ?: StudySession(id = UUID.randomUUID().toString(), release = corpus.release)

            // A session without a current lesson goes through chooseSession. The learner model is
            // built only when needsPlan says a plan would be made, and it is built before the
            // transaction opens.
            if (session.currentId == null) {
                val ready = needsPlan(session)
                val model = if (ready) modelOrNull() else null
                session = db.withTransaction { chooseSession(model) }
            }

            // Presentation ids of saved sessions and the current one; their recordings are kept.
            val live = buildSet {
                for (each in dao.sessions()) add(each.presentationId)
                add(session.presentationId)
            }
            // Names have the form prefix-<pid>.wav. The id is the text between the first '-' and
            // the following '.', so "first-42.wav" gives 42. Files without a numeric id are
            // skipped.
            withContext(Dispatchers.IO) { listTakes() }.forEach { file ->
                val id = file.name.substringAfter('-').substringBefore('.').toLongOrNull()
                    ?: return@forEach
                // First takes of any presentation other than the current one go to checkFirstLater
                // and are not deleted here. All other files, including the current first take, are
                // deleted only when their id is not live.
                when {
                    !file.name.startsWith("first-") || id == session.presentationId -> {}
                    // First takes of other presentations are left to the later check.
                    else -> {
                        checkFirstLater(id)
                        return@forEach
                    }
                }
                if (id !in live) file.delete()
            }

            // refresh() also plays audio when the restored step is Listen.
            refresh()
            phase(started, "first screen")
            // Warming the tokenizer on IO means the first speech check does not have to load it.
            if (edition.speechCheck) viewModelScope.launch(Dispatchers.IO) { warmUpTokenizer() }
            if (edition == Edition.Japanese) {
                viewModelScope.launch(Dispatchers.IO) { runKanji() }
            }
            // Builds the model in the background when no planning step built it during startup, so
            // wantsTake can use it.
            if (cachedModel == null) viewModelScope.launch { runModelOrNull() }
        }
    }

    /**
     * Kept in app files rather than the cache, and created on each access so callers can write
     * into it directly.
     */
    val takes: File
        get() {
            val f = File(getApplication<Application>().filesDir, "takes")
            f.mkdirs()
            return f
        }

    /**
     * The latest take of a presentation. advance() deletes it when the presentation is left, and
     * restoreTake() brings it back when present.
     */
    private fun takeFile(pid: Long): File {
        return File(takes, "take-$pid.wav")
    }

    /**
     * A counted first take waiting for its check. recognize() deletes it after a non-practice
     * result, and the startup scan routes it to checkFirstLater.
     */
    fun firstFile(pid: Long): File {
        return File(takes, "first-$pid.wav")
    }

    // Moves cards to their word-identity keys, merging into any card already stored under
    // the new key, and carries their reviews and sessions over to it.
    suspend fun migrateWordCards() {
        // Every stored card is visited once. Cards for which migratedIdentity returns null keep
        // their key.
        val cards = dao.cards()

        for (card in cards) {
            val identity = RetrievalTargets.migratedIdentity(card, corpus) ?: continue
            val key = RetrievalTargets.key("Word", identity)

            val migrated = card.copy(key = key, identity = identity)
            // Read before the old row is deleted. A card already stored under the new key,
            // possibly written by an earlier pass of this loop, is merged rather than overwritten.
            val existing = dao.card(key)

            // The old key is removed before the merged card is written, so a card whose key
            // changes does not remain under both keys.
            dao.deleteCard(card.key)

            val merged = if (existing == null) {
                migrated
            }

            else {
                RetrievalTargets.merge(existing, migrated).copy(key = key, identity = identity)
            }

            dao.card(merged)
            // Reviews and sessions are re-pointed to the new key so the card's history and any
            // session on it follow the card.
            dao.rekeyReviews(card.key, key)
            dao.rekeySessions(card.key, key)
        }
    }

    /**
     * Turns the legacy review schedules into sentence returns for the read lessons of each
     * scheduled group, then drops the schedules and the review groups of saved sessions.
     */
    suspend fun migrateSceneReturns() {
        val schedules = dao.schedules()
        // Returns early when there are neither schedules nor sessions with a review group, so a
        // database with nothing to migrate costs two reads.
        if (schedules.isEmpty() && dao.sessions().none { it.reviewGroup != null }) return
        // Only Read presentations count, grouped per lesson; below, the one with the highest id is
        // treated as the latest.
        val presentations = dao.activePresentations().filter { it.activity == "Read" }
            .groupBy { it.lessonId }
        schedules.forEach { schedule ->
            corpus.lessons.filter { it.groupId == schedule.groupId }.forEach lesson@{ lesson ->
                val presentation = presentations[lesson.id]?.maxByOrNull { it.id } ?: return@lesson
                // A lesson gets a return only if its latest read had any mark or was answered
                // NotUnderstood. A lesson that already has a return keeps it untouched.
                val unclear = dao.marks(presentation.id).isNotEmpty() ||
                    dao.comprehension(presentation.id)?.kind == "NotUnderstood"
                if (!unclear || dao.sentenceReturn(lesson.id) != null) return@lesson
                // readAt is the completion time, or the show time when the read never completed;
                // the schedule's due time carries over as dueAt.
                dao.putReturn(
                    SentenceReturn(
                        lesson.id,
                        presentation.id,
                        presentation.completedAt ?: presentation.shownAt,
                        schedule.dueAt,
                    ),
                )
            }
        }
        // All schedules are cleared after the loop, including those whose groups produced no
        // returns.
        dao.clearSchedules()
        // Every session with a review group is written back with the group cleared and its offset
        // set to 0.
        dao.sessions().filter { it.reviewGroup != null }.forEach {
            dao.putSession(it.copy(reviewGroup = null, reviewOffset = 0))
        }
    }

    /**
     * trySend never suspends. With the channel full, the notice is dropped, and the result is
     * ignored.
     */
    private fun notice(text: String, detail: String? = null, item: Long = 0, onAction: (() -> Unit)? = null) {
        noticeChannel.trySend(Notice(text, detail, item, onAction))
    }

    /**
     * Both the busy check and the busy flag happen before the coroutine starts, so a second tap
     * while an action runs is ignored, not queued.
     */
    private fun action(block: suspend () -> Unit) {
        if (mutable.value.busy) return
        mutable.update {
            it.copy(
                busy = true,
                // a playback failure stays visible while the action runs
                failure = if (it.failureIsPlayback) it.failure else null,
            )
        }
        viewModelScope.launch {
            // Actions run strictly one after another, and interleave with event writes and speech
            // checks only at mutex boundaries.
            mutex.withLock {
                try {
                    block()
                    // A success clears any pending retry, so an older failure cannot be retried
                    // after later work succeeded.
                    retryBlock = null
                } catch (cancelled: CancellationException) {
                    // Rethrown so that cancelling the scope is not shown as a failure and does not
                    // set retryBlock.
                    throw cancelled
                } catch (e: Exception) {
                    // The failed block itself is kept, so retry() reruns exactly the same work,
                    // including the startup block.
                    retryBlock = block
                    mutable.update {
                        // With no lesson on screen, such as at startup, the failure becomes the
                        // full-screen "Couldn't open the course" error. Once a lesson shows, it
                        // becomes a save failure that clears any playback flag.
                        if (it.lesson == null)
                            it.copy(
                                loading = false,
                                error = "Couldn't open the course: " + (e.message ?: "unknown error"),
                            )
                        else
                            it.copy(
                                failure = "Couldn't save that. Try again.",
                                failureIsPlayback = false,
                            )
                    }
                } finally {
                    // busy is cleared in finally, so it is also released when the block fails or
                    // is cancelled.
                    mutable.update { it.copy(busy = false) }
                }
            }
        }
    }

    // Re-runs the operation that last failed.
    fun retry() {
        // Cleared before rerunning, so a second retry tap cannot queue the same block twice.
        val block = retryBlock ?: return
        retryBlock = null
        // loading comes back only when no lesson is shown, the same case in which action() reports
        // a full-screen error.
        mutable.update { it.copy(loading = it.lesson == null, error = null, failure = null) }
        action(block)
    }

    // Clears a failure without retrying.
    fun dismissFailure() {
        retryBlock = null
        mutable.update { it.copy(failure = null, failureIsPlayback = false) }
    }

    /**
     * pid defaults to the current presentation, or 0 before startup. Events without a session or
     * with pid 0 are dropped before any write.
     */
    private fun event(kind: String, detail: String = "", pid: Long = if (::session.isInitialized) session.presentationId else 0L,
                      at: Long = System.currentTimeMillis(), resync: Boolean = false,
                      local: ((ItemLog) -> ItemLog)? = null) {
        if (!::session.isInitialized || pid == 0L) return
        // local updates the in-memory log at once, and only for the current presentation, so the
        // screen reacts before the write. The stored event and, with resync, syncItem later
        // replace the log from the database.
        if (local != null && pid == session.presentationId) mutable.update { it.copy(log = local(it.log)) }
        viewModelScope.launch {
            try {
                /* One at a time, so events are stored in order. */
                mutex.withLock {
                    dao.event(StudyEvent(presentationId = pid, kind = kind, at = at, detail = detail))
                    // Resyncing is skipped when the learner has moved on, so an event on an old
                    // presentation does not overwrite the current item's state.
                    if (resync && pid == session.presentationId) syncItem()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                /* A failed write is dropped. */
            }
        }
    }

    /** A lesson that teaches no word or grammar point has nothing to ask. */
    private val Lesson.nothingToAsk: Boolean get() = items(this).isEmpty()

    /**
     * Computed once per stage on first use and kept for the life of the view model.
     */
    internal fun itemsOf(stage: String): Set<Item> =
        stageItems.getOrPut(stage) { corpus.forStage(stage).flatMap { it.items() }.toSet() }

    /**
     * The five reads run on the caller's dispatcher and the build runs on Default. Each call
     * stores the result in cachedModel, so any successful planning step refreshes it.
     */
    private suspend fun learner(now: Long = System.currentTimeMillis()): LearnerModel {
        val t0 = System.nanoTime()
        val presentations = dao.activePresentations()
        val feedback = dao.modelFeedback()
        val ratings = dao.activeRatings()
        val attempts = dao.attempts()
        val events = dao.evidenceEvents()
        val t1 = System.nanoTime()
        /* The model is built off the main thread. */
        val result = withContext(Dispatchers.Default) {
            // Evidence is computed from the tables just read, with cardItems and the current
            // wordings used to map rows onto items.
            val evidence = KnowledgeHistory.evidence(
                corpus, presentations, feedback, ratings, attempts, events, cardItems, wordings = wordings)
            // now is passed through, so callers that plan for a given time build the model for
            // that same time.
            LearnerModel.build(catalog, evidence.items, evidence.sentences, now = now)
        }
        cachedModel = result
        return result
    }

    /**
     * Any failure other than cancellation gives null. Callers then skip making a plan, because
     * choose() plans only with a model.
     */
    internal suspend fun modelOrNull(): LearnerModel? = try { learner() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }

    // ---- due ----

    fun updateDue() {
        // Does nothing before startup assigns catalog and session.
        if (!::catalog.isInitialized) return
        if (!::session.isInitialized) return
        // Runs on its own coroutine, not through action(), so it neither sets busy nor waits for
        // the mutex; only dueTargets changes.
        viewModelScope.launch {
            try {
                val learner = learner()
                // Lessons introduced so far, without duplicates
                val introduced = corpus.forStage(session.stage).take(session.nextNew).distinctBy { it.id }
                val due = withContext(Dispatchers.Default) { updateDueCount(learner, this@StudyViewModel, introduced) }
                mutable.update { it.copy(dueTargets = due) }
            } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        }
    }

    // ---- knowledge ----

    suspend fun knowledge(): KnowledgeReport? {
        // Returns null until startup has assigned catalog and session.
        if (!::catalog.isInitialized) return null
        if (!::session.isInitialized) return null
        val stage = session.stage
        val introduced = corpus.forStage(stage).take(session.nextNew).distinctBy { it.id }
        val learner = learner()
        return withContext(Dispatchers.Default) { knowledge(learner, stage, introduced) }
    }

    // ---- helpers ----

    internal fun needsPlan(state: StudySession): Boolean {
        // A stored plan means no new plan is needed. Otherwise one is due at a group boundary not
        // yet planned for, or once every lesson of the stage was taken. For example, nextNew 8 at
        // a boundary gives false when planAt is 8 and true when planAt is 4.
        val lessons = corpus.forStage(state.stage)
        val plan = Plan.decode(state.plan)
        if (plan.isNotEmpty()) return false
        // This is the same test choose() uses to decide whether to call makePlan, so the two must
        // change together.
        return (Course.atBoundary(lessons, state.nextNew) && state.planAt != state.nextNew) ||
            state.nextNew >= lessons.size
    }

    /**
     * Scans lessons in corpus order and builds a fresh card from the first lesson that teaches the
     * item.
     */
    private suspend fun cardFor(item: Item): MemoryCard? {
        var found: MemoryCard? = null
        for (lesson in corpus.lessons) {
            val fresh = when (item.kind) {
                Item.Kind.Word -> lesson.words.find { it.meaning.id == item.id }?.let { RetrievalTargets.word(it, lesson) }
                Item.Kind.Grammar -> lesson.grammar.find { it.key == item.id }?.let { RetrievalTargets.grammar(it, lesson) }
            }
            if (fresh != null) { found = fresh; break }
        }
        if (found == null) return null
        // A stored card with the same key takes precedence. The fresh card is returned without
        // being saved.
        val stored = dao.card(found.key)
        return stored ?: found
    }

    /**
     * A pause is a stored deadline. It counts only while now is before it, so it lapses without
     * any cleanup.
     */
    private fun paused(activity: String, now: Long): Boolean =
        preferences.getLong("paused.$activity", 0) > now

    /**
     * Builds the study plan: it gathers due returns, recall choices, dictation and speaking
     * candidates, and hands the weighted entries to the course.
     */
    private suspend fun makePlan(model: LearnerModel, state: StudySession, scene: String?, now: Long): List<PlanEntry> {
        // Lookups span the whole corpus, while inStage limits due returns to lessons of the
        // session's stage.
        val lessons = corpus.lessons.associateBy { it.id }
        val stageLessons = corpus.forStage(state.stage)
        val inStage = stageLessons.map { it.id }.toHashSet()
        val introduced = stageLessons.take(state.nextNew).distinctBy { it.id }
        // The lessons of the scene's group within the stage; empty when planning outside a scene.
        val sceneIds = scene?.let { g -> stageLessons.filter { it.groupId == g }.map { it.id }.toHashSet() } ?: emptySet<String>()
        // Each stored return is reconciled against the model, and changed rows are written back at
        // once. This write happens even when the caller later discards the plan, as reviewOnly
        // does when nothing is due.
        val rows = dao.returns().map { row ->
            val lesson = lessons[row.lessonId]
            val lessonItems = if (lesson != null) items(lesson) else emptyList()
            val reconciled = when {
                // Parked, but now ready enough: schedule its return and unpark it.
                row.parked && model.readiness(lessonItems) >= Course.UNPARK_READINESS ->
                    row.copy(dueAt = maxOf(now, row.readAt + model.returnDelay(lessonItems, row.failures)), parked = false)
                // Not yet scheduled: give it a due time.
                row.dueAt == null && !row.parked ->
                    row.copy(dueAt = row.readAt + model.returnDelay(lessonItems, row.failures))
                else -> row
            }
            // Data-class equality compares all fields, so only rows that really changed are
            // written.
            if (reconciled != row) dao.putReturn(reconciled)
            reconciled
        }
        // Due, unparked returns of this stage, earliest first. A row with no dueAt is treated as
        // Long.MAX_VALUE and never counts as due.
        val returnedIds = rows.filter {
            !it.parked && it.lessonId in inStage && (it.dueAt ?: Long.MAX_VALUE) <= now
        }.sortedBy { it.dueAt }.map { it.lessonId }
        // Every lesson with a return row, parked or not, is passed to the course as waiting.
        val waiting = rows.map { it.lessonId }.toHashSet()
        // Only rests whose deadline is still ahead are kept.
        val rests = dao.rests().filter { it.until > now }.map { it.key }.toHashSet()
        val lessonKcs = introduced.map { SentenceKcs(it.id, items(it)) }
        // Rest keys of the form "Review:<card key>" map back to items through cardItems. Keys with
        // no matching item drop out.
        val pausedSkills = rests.filter { it.startsWith("Review:") }.mapNotNull { cardItems[it.substringAfter(':')] }.toSet()
        // Keeps at most the first 12 candidates that reach REVIEW_THRESHOLD, in the order
        // makePlanCandidates returns them.
        val recalled = withContext(Dispatchers.Default) {
            makePlanCandidates(model, state, pausedSkills, lessonKcs)
        }.filter { it.score >= LearnerModel.REVIEW_THRESHOLD }.take(12)
        // Within a scene, anything shown in the last hour counts as recent; otherwise in the last day.
        val recent = if (scene != null) now - 60 * 60_000L else now - MemoryScheduler.DAY
        // Candidates without a card, or whose card was reviewed after the recent cutoff, are
        // dropped.
        val choices = recalled.mapNotNull { candidate ->
            val card = cardFor(candidate.estimate.kc.item)
            // The recent cutoff is an hour inside a scene and a day outside one, as worked out
            // above.
            if (card == null || card.lastReview > recent) {
                null
            } else {
                // Only introduced lessons that can test the card are offered as targets.
                val targets = introduced.filter { RetrievalTargets.matches(card, it) }
                val lastGroup = lessons[card.lastLesson]?.groupId
                // Other groups first, then the rest of the last group, the last lesson at the end.
                val ordered = targets.filter { it.groupId != lastGroup } +
                    targets.filter { it.groupId == lastGroup && it.id != card.lastLesson } +
                    targets.filter { it.id == card.lastLesson }
                // Rotate by the review count so each review starts somewhere else.
                val shift = if (ordered.isEmpty()) 0 else card.reviews % ordered.size
                // Rotating by the review count varies the first target. For example, ordered
                // [A,B,C] with 4 reviews gives shift 1 and the order [B,C,A].
                RecallChoice(card.key, (ordered.drop(shift) + ordered.take(shift)).map { it.id })
            }
        }
        // Prefs are read from the live UI state, so a change made in Settings applies to the next
        // plan.
        val prefs = mutable.value.prefs
        val queued = mutableListOf<Pair<Double, PlanEntry>>()
        // The last show time per lesson. A lesson never shown reads as 0, so outside a scene it
        // always passes fresh and always counts as stale.
        val shownAt = dao.lastShown().associate { it.lessonId to it.at }
        // Outside a scene, what was shown recently is left out.
        fun fresh(id: String) = scene != null || (shownAt[id] ?: 0L) < recent
        // Dictation needs listening on and no pause today. Each candidate with a positive score,
        // no running rest and passing fresh is queued.
        if (prefs.listening && !paused("Dictation", now)) {
            withContext(Dispatchers.Default) {
                dictationCandidates(model, lessonKcs)
            }.forEach { r ->
                if (r.score > 0 && Rests.key("Dictation", r.id) !in rests && fresh(r.id)) {
                    // A sentence not shown for over a day weighs more.
                    val stale = now - (shownAt[r.id] ?: 0L) > MemoryScheduler.DAY
                    // For example, a score of 0.4 becomes 0.6 when the sentence has not been shown
                    // for over a day.
                    queued += (if (stale) r.score * 1.5 else r.score) to PlanEntry("Dictation", r.id)
                }
            }
        }
        // Speaking: only sentences already understood and with a suitable wording.
        if (speakingTasks(now)) {
            // Only lessons the learner has understood can become speaking tasks.
            val heard = dao.understoodLessons().toSet()
            // Of those, only lessons that have a suitable wording.
            val speakable = lessonKcs.filter { it.id in heard && wordings.suitable(it.id) }
            withContext(Dispatchers.Default) {
                speakingCandidates(model, speakable)
            }.forEach { r ->
                if (r.score > 0 && Rests.key("Speak", r.id) !in rests && fresh(r.id)) {
                    // Speaking scores are not boosted for staleness, unlike dictation.
                    queued += r.score to PlanEntry("Speak", r.id)
                }
            }
        }
        // A read-through is planned only inside a scene and only with read-throughs on.
        val fluencyGroup = if (prefs.readThroughs) scene else null
        // Only the first lesson of the scene is featured, and only with read-throughs on.
        val feature = fluencyGroup?.let { g -> stageLessons.firstOrNull { it.groupId == g }?.id }
        // Dictation and speaking entries are merged into one list, highest weight first, before
        // the course orders all parts.
        return Course.plan(
            returnedIds, choices, queued.sortedByDescending { it.first }.map { it.second },
            sceneIds, waiting, feature,
        )
    }

    /// Chooses the next action. When no plan is left and the learner sits at a group boundary or past
    /// the last lesson, a new plan is made and its position recorded. The plan is then followed: resume a
    /// planned presentation, or start the next allowed planned activity. With the plan used up, a running
    /// review ends, or reading resumes at the next new lesson.
    internal suspend fun choose(state: StudySession, model: LearnerModel?, now: Long): StudySession {
        // Lessons of the session's stage; nextNew indexes into this list.
        val lessons = corpus.forStage(state.stage)
        var plan: List<PlanEntry> = Plan.decode(state.plan)
        var s = state
        if (plan.isEmpty() && model != null) {
            // At a boundary the scene is the group of the lesson just before nextNew. Past the
            // last lesson the plan is made with no scene.
            val boundaryRepair = Course.atBoundary(lessons, s.nextNew) && s.planAt != s.nextNew
            if (boundaryRepair || s.nextNew >= lessons.size) {
                plan = makePlan(model, s, if (boundaryRepair) lessons[s.nextNew - 1].groupId else null, now)
                // Recording planAt stops needsPlan from firing again at the same boundary.
                s = s.copy(planAt = s.nextNew)
            }
        }
        val byId = corpus.lessons.associateBy { it.id }

        var lesson: Lesson? = null
        var card: MemoryCard? = null
        var chosen: PlanEntry? = null
        // Entries are taken from the front. Entries for unknown lessons, entries with disallowed
        // activities, and Review entries without a card are dropped for good. Whatever remains is
        // saved in the session.
        while (plan.isNotEmpty()) {
            val entry = plan.first()
            plan = plan.drop(1)
            val ll = byId[entry.lessonId] ?: continue
            if (entry.activity == "Resume") {
                // A resume entry's card holds the presentation id, then '|' and the review card key.
                val pid = entry.card?.substringBefore('|')?.toLongOrNull() ?: continue
                // Presentations marked undone, or missing, cannot be resumed and are skipped.
                val p = dao.presentation(pid)?.takeIf { !it.undone } ?: continue
                // Clearing completedAt reopens the stored presentation instead of starting a new one.
                dao.updatePresentation(p.copy(completedAt = null))
                // currentIsReview is taken from the resumed presentation itself.
                val resume = s.copy(
                    currentId = ll.id, currentIsReview = p.isReview, presentationId = pid,
                    memoryKey = entry.card?.substringAfter('|')?.ifEmpty { null },
                    plan = Plan.encode(plan),
                )
                dao.putSession(resume)
                // Taking a resume entry ends a review run, and refresh() will show reviewDone.
                if (reviewing) {
                    reviewing = false
                    reviewEnded = true
                }
                return resume
            }
            // Pauses and settings are checked at choose time, so an entry planned earlier can
            // still be dropped here.
            if (!allowed(entry.activity, now)) continue
            // A stored card is used first; otherwise one is built from the item the key names.
            val c = entry.card?.let { key -> dao.card(key) ?: cardItems[key]?.let { cardFor(it) } }
            // Only Review entries require a card; other activities may run without one.
            if (c == null && entry.activity == "Review") continue
            chosen = entry
            lesson = ll
            card = c
            break
        }

        if (chosen != null) {
            val ll = lesson!!
            // Stores the chosen card when no row for its key exists yet.
            if (card != null && dao.card(card.key) == null) {
                // Planning may choose a card not yet stored, for example one built by cardFor, so
                // it is saved before the session refers to it.
                dao.card(card)
            }
            val activity = chosen.activity
            // Every planned entry starts as a review presentation, so the session marks it
            // currentIsReview even for dictation, speaking or read-throughs.
            val id = start(s, ll, activity, true, now)
            val next = s.copy(
                currentId = ll.id, currentIsReview = true, presentationId = id,
                memoryKey = card?.key, plan = Plan.encode(plan),
            )
            dao.putSession(next)
            return next
        }

        // Nothing usable was left, so the stored plan is cleared in every branch below.
        val closedEmptyPlan = s.copy(plan = "")
        // A review run ends here with no current lesson; new reading does not start until the
        // learner goes on.
        if (reviewing) {
            reviewing = false
            reviewEnded = true
            val ended = closedEmptyPlan.copy(currentId = null, memoryKey = null)
            dao.putSession(ended)
            return ended
        }
        // nextNew advances when reading starts, not when it finishes, so leaving mid-lesson does
        // not bring the same new lesson back.
        if (closedEmptyPlan.nextNew < lessons.size) {
            val ll = lessons[closedEmptyPlan.nextNew]
            val id = start(closedEmptyPlan, ll, "Read", false, now)
            val reading = closedEmptyPlan.copy(
                nextNew = closedEmptyPlan.nextNew + 1, currentId = ll.id, currentIsReview = false,
                presentationId = id, memoryKey = null,
            )
            dao.putSession(reading)
            return reading
        } else {
            // Past the last lesson with nothing planned, the session has no current lesson, which
            // refresh() shows as finished.
            val done = closedEmptyPlan.copy(currentId = null, memoryKey = null)
            dao.putSession(done)
            return done
        }
    }

    /**
     * Every other activity, including Read and Review, is always allowed.
     */
    private fun allowed(activity: String, now: Long) = when (activity) {
        "Dictation" -> mutable.value.prefs.listening && !paused("Dictation", now)
        "Fluency" -> mutable.value.prefs.readThroughs
        "Speak" -> speakingTasks(now)
        else -> true
    }

    /**
     * Speaking tasks need the edition's speech check, both speaking settings, no pause for today
     * and the microphone not permanently blocked.
     */
    private fun speakingTasks(now: Long): Boolean {
        val prefs = mutable.value.prefs
        return edition.speechCheck && prefs.speakStep && prefs.checkSpeech && !paused("Speak", now) && !micBlocked()
    }

    private fun micBlocked(): Boolean = preferences.getBoolean("micBlocked", false)

    /**
     * The position comes from the dao, so presentations of a session keep their order.
     */
    private suspend fun start(session: StudySession, lesson: Lesson, activity: String, review: Boolean, now: Long): Long {
        val pid = dao.show(
            Presentation(
                sessionId = session.id,
                release = corpus.release,
                lessonId = lesson.id,
                position = dao.nextPresentationPosition(session.id),
                shownAt = now,
                isReview = review,
                activity = activity
            )
        )
        // Stored as the Start event's detail, comma-joined: "screenReader,aided", either name
        // alone, or an empty string.
        val conditions = listOfNotNull(
            "screenReader".takeIf { accessibility?.isTouchExplorationEnabled == true },
            "aided".takeIf { mutable.value.prefs.furiganaFirst && ReadingAid.Furigana in edition.aids }
        )
        dao.event(
            StudyEvent(
                presentationId = pid,
                kind = "Start",
                at = now,
                detail = conditions.joinToString(",")
            )
        )
        // A reading lesson with nothing to ask is explained and completed as soon as it starts.
        if (activity == "Read" && lesson.nothingToAsk) {
            // Logged with the same timestamp as Start.
            dao.event(StudyEvent(presentationId = pid, kind = "Explain", at = now))
            // Completed immediately, so the presentation counts as done from the moment it is
            // shown.
            dao.presentation(pid)?.let { dao.updatePresentation(it.copy(completedAt = now)) }
        }
        return pid
    }

    // Records the current presentation as finished, updates the sentence return for read tasks and,
    // when the task was skipped or set aside, stores its rest. Returns the rest key and the previous rest.
    suspend fun finish(now: Long, skipped: Boolean, setAside: Boolean = false): Pair<String?, TaskRest?> {
        // Returns (null, null) when the presentation is missing or when nothing was rested.
        val old = dao.presentation(session.presentationId) ?: return null to null
        val finished = old.copy(completedAt = now)
        dao.updatePresentation(finished)

        // The meanings of the finished lesson are added to met, so their ruby words no longer
        // count as new kanji.
        val shownMeanings = corpus.lessons
            .firstOrNull { it.id == old.lessonId }
            ?.words
            ?.map { it.meaning.id }
            .orEmpty()
        met = met + shownMeanings
        readIds = readIds + old.lessonId

        // Review, Speak and Dictation fall through to the rest logic below. Read and every other
        // activity return early, so only those three can be rested.
        when (old.activity) {
            "Review", "Speak", "Dictation" -> Unit
            "Read" -> {
                val lesson = old.lessonId
                val comprehension = dao.comprehension(old.id)
                // Understood needs an Understood comprehension and no unknown-word or
                // unclear-grammar mark on the presentation.
                val understood = comprehension?.kind == "Understood" &&
                    dao.marks(old.id).none {
                        it.kind == "UnknownWord" || it.kind == "UnclearGrammar"
                    }
                val existing = dao.sentenceReturn(lesson)
                // With no comprehension recorded, the sentence return is left unchanged.
                if (comprehension != null) {
                    if (understood) {
                        existing?.let { dao.deleteReturn(lesson) }
                    } else {
                        // A failure counts only when a review read fails while a return exists. A
                        // new read that fails starts at 0, and failing a return at 1 gives 2.
                        // Reaching MAX_FAILED_RETURNS parks the row. dueAt stays null so that
                        // makePlan schedules it.
                        val failures = (existing?.failures ?: 0) + if (old.isReview && existing != null) 1 else 0
                        dao.putReturn(
                            SentenceReturn(
                                lesson,
                                old.id,
                                now,
                                null,
                                failures,
                                failures >= Course.MAX_FAILED_RETURNS,
                            ),
                        )
                    }
                }
                return null to null
            }
            else -> return null to null
        }

        // Only skipped or set-aside tasks get a rest.
        if (!skipped && !setAside) return null to null
        // Review rests are keyed by the memory card when the session has one, and every other rest
        // by lesson id.
        val restKey = Rests.key(old.activity, if (old.activity == "Review") session.memoryKey ?: old.lessonId else old.lessonId)
        val existing = dao.rest(restKey)
        // Setting aside uses a fixed delay and keeps the skip count as it was.
        if (setAside) dao.putRest(TaskRest(restKey, Rests.SET_ASIDE + now, existing?.skips ?: 0))
        else {
            // Each skip raises the count, and Rests.after derives the next delay from it.
            val skips = (existing?.skips ?: 0) + 1
            dao.putRest(TaskRest(restKey, Rests.after(skips, now), skips))
        }
        // The earlier rest is returned so Previous can hold the state from before this change.
        return restKey to existing
    }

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
        // One timestamp is shared by the transaction and by the rest and return rows it writes.
        val now = System.currentTimeMillis()
        // Keep the item being left, because session is replaced further down and advanceNext, the
        // file cleanup and previous all need the old one.
        val current = session
        // The model is built outside the transaction and only when a new plan would be made.
        val model = if (needsPlan(session)) modelOrNull() else null
        var rest: Pair<String?, TaskRest?> = null to null
        var sentence: SentenceReturn? = null
        // The step, rest and return changes commit together, or none of them do.
        val next = db.withTransaction {
            // Ref holders carry the rest pair and the return row as they were before the change
            // out of the transaction lambda.
            val returnBefore = Ref.ObjectRef<SentenceReturn?>()
            val restRef = Ref.ObjectRef<Pair<String?, TaskRest?>>()
            val step = advanceNext(skipEvent, returnBefore, current, restRef, now, skipped, setAside, model)
            rest = restRef.element
            sentence = returnBefore.element
            step
        }
        // The latest take is always deleted, while a first take waits for its check.
        takeFile(current.presentationId).delete()
        if (firstFile(current.presentationId).exists()) {
            checkFirstLater(current.presentationId)
        }
        // Everything undo needs to reopen this item is captured here.
        previous = Previous(current, current.presentationId, skipped, rest.first, rest.second, sentence, paused)
        session = next
        // Skips of Dictation and Speak are counted in memory. The pause offer appears only when
        // the count equals PAUSE_AFTER exactly.
        if (skipped) {
            val activity = dao.presentation(current.presentationId)?.activity
            if (activity == "Dictation" || activity == "Speak") {
                val count = (skips[activity] ?: 0) + 1
                skips[activity] = count
                if (count == Rests.PAUSE_AFTER) {
                    mutable.update { it.copy(pauseOffer = activity) }
                }
            }
        }
        // A quiet advance, used by leave(), refreshes without auto-play and skips enter().
        refresh(!quiet)
        if (!quiet) {
            enter()
        }
        if (message != null) {
            notice(message)
        }
    }

    /**
     * Called after every session change, since it rebuilds all lesson-level state from the session
     * and the database.
     */
    private suspend fun refresh(play: Boolean = true) {
        val lesson = corpus.lessons.firstOrNull { it.id == session.currentId }
        val activity = dao.presentation(session.presentationId)?.activity
        // met and readIds are seeded from the database only while met is still empty.
        if (lesson != null && met.isEmpty()) {
            val shown = dao.shownLessons(session.presentationId)
            readIds = shown.toSet()
            met = corpus.lessons.filter { it.id in readIds }.flatMap { it.words }
                .map { it.meaning.id }.toSet()
        }
        // Retries until the state is replaced with no concurrent update in between, so changes
        // made by the player listener or events are not lost.
        while (true) {
            val old = mutable.value
            val inReview = session.currentIsReview
            // A scene title is shown only for a Read presentation taken as a review.
            val fromScene =
                lesson?.title?.takeIf { session.currentIsReview && activity == "Read" }
            val nextNew = session.nextNew
            val stageSize = corpus.forStage(session.stage).size
            val lessonCount = corpus.lessons.size
            val completed = dao.completed()
            val stage = session.stage
            // Nothing current, every new lesson of the stage taken and nothing left in the plan.
            val courseDone = lesson == null &&
                session.nextNew >= corpus.forStage(session.stage).size &&
                Plan.decode(session.plan).isEmpty()
            // A pending end of review is consumed only when the review is not already marked done.
            val reviewDone = old.reviewDone || reviewEnded.also { reviewEnded = false }
            // Undo is offered whenever something is stored in previous.
            val canUndo = previous != null
            // Indices of the ruby words whose meaning has not come up yet.
            val newRuby = lesson?.let { current ->
                current.words.indices.filter {
                    // For example, words [a, b(ruby), c(ruby)] with c's meaning already met give
                    // {1}.
                    current.words[it].ruby && current.words[it].meaning.id !in met
                }.toSet()
            } ?: emptySet()
            // The whole group is taken across every stage, not only the session's stage.
            val groupLessons = lesson?.let { current ->
                corpus.lessons.filter { it.groupId == current.groupId }
            } ?: emptyList()
            // Any other ending style leaves the register empty.
            val register = when (lesson?.endingStyle) {
                "Polite" -> "polite"
                "Plain" -> "casual"
                else -> ""
            }
            val next = old.copy(
                loading = false,
                lesson = lesson,
                newKanji = newRuby,
                review = inReview,
                fromScene = fromScene,
                position = nextNew,
                total = stageSize,
                corpusTotal = lessonCount,
                completed = completed,
                stage = stage,
                finished = courseDone,
                reviewing = reviewing,
                reviewDone = reviewDone,
                canUndo = canUndo,
                register = register,
                scene = groupLessons,
            )
            // A failed update means another thread moved the flow. Step again.
            if (mutable.compareAndSet(old, next)) {
                // Item details are loaded only after the lesson state is in place; syncItem has
                // its own compare-and-set loop.
                syncItem()
                break
            }
        }
        // Runs after the loop, so the take is restored against the new presentation id.
        restoreTake()
        // Only the Listen step auto-plays from here; other steps rely on enter().
        if (play && mutable.value.step == Step.Listen) autoPlay(force = true)
    }

    /**
     * Rebuilds the item-specific state from the current presentation's events, marks,
     * comprehension and attempts. It returns without a change when no lesson is on screen or the
     * presentation row is missing.
     */
    private suspend fun syncItem() {
        val presentationId = session.presentationId
        val lesson = mutable.value.lesson ?: return
        val presentation = dao.presentation(presentationId) ?: return
        val events = dao.events(presentationId)
        val marks = dao.marks(presentationId)
        // Covers every mark ever made on this presentation, including withdrawn ones.
        val feedbackEver = dao.feedbackEver(presentationId)

        // Has the learner asked for help with this card since it was introduced?
        val hasUnsure = feedbackEver.any {
            // Undone kinds count too: "UnknownWordUndone" loses its suffix and matches, so
            // withdrawn marks still show that help was asked for.
            it.kind.removeSuffix("Undone") in setOf("UnknownWord", "UnclearGrammar")
        }

        // The comprehension recorded for this item, if any.
        val comprehension = dao.comprehension(presentationId)

        val log = ItemLog.of(presentation, events, comprehension, hasUnsure)

        val memoryKey = session.memoryKey
        val attempts = dao.attempts(presentationId)
        // The tokenizer is loaded off the main thread, and only when some attempt other than
        // dictation needs it.
        if (attempts.any { it.kind != "Dictation" }) {
            // Loads the tokenizer on IO before any comparison of an answer other than dictation
            // needs it.
            withContext(Dispatchers.IO) { TokenizerWarmup()() }
        }
        val dictationAttempt = attempts.lastOrNull { it.kind == "Dictation" }
        val dictationResult = dictationAttempt?.let {
            // Dictation grading waits for the context loaded at startup.
            Dictation.compare(lesson, it.answer, dictationContext!!.await())
        }
        // The first Meaning attempt is used, while the dictation and aloud checks use the latest
        // attempt of their kinds.
        val meaningAttempt = attempts.firstOrNull { it.kind == "Meaning" }
        val spokenMatch = meaningAttempt?.let {
            SpokenCheck.closest(lesson, wordings.of(lesson.id).orEmpty(), it.answer)
        }
        val aloudAttempt = attempts.lastOrNull { it.kind == "ReadAloud" || it.kind == "Practice" }

        // Marks on this card, shown again when the learner revisits it.
        val unknownStarts = marks.filter { it.kind == "UnknownWord" }
            .mapNotNull { it.wordStart }.toSet()
        // Grammar marks are matched by target key and word marks by word start, the same keys the
        // toggle functions use.
        val unclearTargets = marks.filter { it.kind == "UnclearGrammar" }
            .mapNotNull { it.target }.toSet()

        val hasPlayed = log.played

        // The card and rating are reread on every pass, so a retry sees ratings stored meanwhile.
        while (true) {
            val current = mutable.value
            // The card's memory state and its most recent rating, when the session tracks one.
            val card = memoryKey?.let { dao.card(it) }
            val latestRating = memoryKey?.let { dao.latestRating(presentationId, it) }?.rating
            // A comparison already in memory takes precedence. Otherwise a spoken match is used,
            // then the latest aloud attempt, but that one only on the Answered or Explained step.
            val loaded = current.copy(
                log = log,
                unknownWords = unknownStarts,
                unclearGrammar = unclearTargets,
                // A "No" can be withdrawn only while the sentence waits to be unpacked.
                canWithdraw = log.step == Step.Unpack,
                speech = current.speech
                    ?: spokenMatch?.comparison
                    ?: aloudAttempt
                        ?.takeIf { log.step == Step.Answered || log.step == Step.Explained }
                        ?.let { SpeechDiff.compare(lesson.text, lesson.words, it.answer) },
                target = card,
                rating = latestRating,
                dictation = dictationResult,
                spoken = spokenMatch,
            )
            // Try again if another update changed state while this item loaded.
            if (mutable.compareAndSet(current, loaded)) return
        }
    }

    /**
     * Restores the take file and, when checks are on, rechecks a pending first take.
     */
    private fun restoreTake() {
        val pid = session.presentationId
        val file = takeFile(pid)
        if (file.exists()) {
            ownRecording = file
            mutable.update { it.copy(ownAudio = true) }
        }
        val lesson = mutable.value.lesson ?: return
        // A new token is taken so results from older takes or checks on this screen are dropped.
        if (firstFile(pid).exists() && edition.speechCheck && mutable.value.prefs.checkSpeech) {
            val mine = ++attempt
            viewModelScope.launch {
                // The detail of the first Take event is read under the mutex, so it is not read
                // while a take commit is half done.
                val detail = mutex.withLock { dao.events(pid).firstOrNull { it.kind == "Take" }?.detail }
                // A kept take other than a practice one is checked again; otherwise it is restored off the main thread.
                if (detail != null && detail != "practice") {
                    checkFirst(pid, lesson, null, detail, mine)
                } else {
                    withContext(Dispatchers.IO) {
                        restoreTakeDelete(pid)
                    }
                }
            }
        }
    }

    /**
     * Decides what plays or waits automatically when a step begins.
     */
    internal fun enter() {
        val view = mutable.value
        when (view.step) {
            // Without the edition's speech check, recording waits for the ready signal and the
            // audio plays at once. With the check, audio plays only when the card does not ask to
            // record first, and only when auto-play is on.
            Step.Answered -> if (!edition.speechCheck) {
                awaitReady()
                autoPlay(force = true)
            } else if (!view.log.recordFirst) {
                autoPlay()
            }

            // After an explanation, audio plays when either the speaking step or auto-play is on.
            Step.Explained -> if (view.prefs.speakStep || view.prefs.autoPlay) {
                autoPlay(force = true)
            }

            Step.Listen -> autoPlay(force = true)

            // A read-through plays its current line.
            Step.Fluency -> playLine()

            else -> Unit
        }
    }

    /**
     * Ignored on every step but Read. The answer commits in one transaction before the item
     * resyncs.
     */
    fun answer(yes: Boolean) = action {
        val lesson = requireNotNull(mutable.value.lesson)
        if (mutable.value.step != Step.Read) return@action
        val pid = session.presentationId
        val now = System.currentTimeMillis()
        db.withTransaction { answer(pid, yes, now, lesson) }
        syncItem()
        enter()
    }

    /**
     * Returns false whenever speaking is off for any reason.
     */
    internal fun wantsTake(lesson: Lesson): Boolean {
        val prefs = mutable.value.prefs
        if (!edition.speechCheck ||
            !prefs.speakStep || paused("Speak", System.currentTimeMillis()) ||
            micBlocked()
        ) {
            return false
        }
        // A lesson with no items has nothing to check.
        val list = items(lesson).ifEmpty { return false }
        // Returns false when every word item already had a counted take.
        if (list.none { it.kind == Item.Kind.Word && it !in takenItems }) return false
        val ui = mutable.value
        // Words shown with ruby whose kanji are not new in this lesson
        val spelled = if (ui.log.furiganaFirst || ui.log.screenReader) {
            emptySet()
        } else {
            // When furigana-first or a screen reader is used, no word counts as spelled out.
            lesson.words
                .withIndex()
                .filter { it.value.ruby && it.index !in ui.newKanji }
                .map { Item.word(it.value.meaning.id) }
                .toHashSet()
        }
        // Without a model, a take is asked for only when the lesson has new ruby words.
        return cachedModel?.wantsTake(list, spelled, takenItems) ?: ui.newKanji.isNotEmpty()
    }

    /**
     * Withdrawing a "No" is allowed only while canWithdraw is true, that is, on the Unpack step.
     */
    fun understoodAfterAll() = action {
        val lesson = requireNotNull(mutable.value.lesson)
        if (!mutable.value.canWithdraw) return@action
        val pid = session.presentationId
        val now = System.currentTimeMillis()
        // The change commits in one transaction, and the notice's Undo passes the same pid to
        // undoWithdraw.
        db.withTransaction { UnderstoodAfterAll(this, pid, now, lesson)() }
        syncItem()
        notice("Answer changed to Yes", "Undo", pid) { undoWithdraw(pid) }
        enter()
    }

    /**
     * Undo is honoured only on the same presentation, while it is still Answered and before any
     * take; otherwise the tap does nothing.
     */
    private fun undoWithdraw(pid: Long) = action {
        if (session.presentationId != pid ||
            mutable.value.step != Step.Answered ||
            mutable.value.log.takes > 0
        ) {
            return@action
        }
        val now = System.currentTimeMillis()
        db.withTransaction { undoWithdrawSteps(dao, pid, now) }
        syncItem()
    }

    /** Reveals the answer for the current step and refreshes the item. */
    fun reveal() = action {
        val pid = session.presentationId
        val now = System.currentTimeMillis()
        // Each step commits in its own transaction; every other step returns without changes.
        when (mutable.value.step) {
            // Unpack explains the sentence; Recall reveals the answer so it can be rated.
            Step.Unpack -> db.withTransaction { revealExplain(pid, now) }
            Step.Recall -> db.withTransaction { revealReveal(pid, now) }
            else -> return@action
        }
        syncItem()
        enter()
    }

    /** User explicitly marks an answered sentence as not understood. */
    fun didNotUnderstand(word: Word? = null) = action {
        // Only an answered sentence can be marked, and never while a take is recording.
        if (mutable.value.step != Step.Answered || mutable.value.recording) return@action
        val pid = session.presentationId
        val now = System.currentTimeMillis()
        // The id of the word's mark is what Undo passes to restore; if it is null, restore only
        // brings the answer back.
        val undo = db.withTransaction { markNotUnderstood(pid, now, word) }
        syncItem()
        val message = word?.let { "Marked ${it.surface}. This sentence will come back." }
            ?: "Changed to not understood. This sentence will come back."
        // Undo calls restore with the same pid and the id returned by the transaction.
        notice(message, "Undo", pid) { restore(pid, undo) }
        enter()
    }

    /** Undoes a not-understood mark while the same sentence is still explained. */
    private fun restore(pid: Long, undo: Long?) = action {
        // Restoring is allowed only while the same sentence is still on the Explained step.
        if (session.presentationId != pid || mutable.value.step != Step.Explained) return@action
        val now = System.currentTimeMillis()
        db.withTransaction { restoreComprehension(pid, now, undo) }
        syncItem()
    }

    /** Marks the word as unknown, or clears the existing unknown-word marks for it. */
    fun toggleUnknownWord(word: Word) = action {
        val step = mutable.value.step
        if (step != Step.Unpack && step != Step.Explained) return@action
        val pid = session.presentationId
        val now = System.currentTimeMillis()
        // Marks are matched by the word's start offset.
        val existing = dao.marks(pid).filter { it.kind == "UnknownWord" && it.wordStart == word.start }
        // With no mark yet, one is added; otherwise every matching mark is undone, not only the
        // latest.
        if (existing.isEmpty()) {
            dao.feedback(Feedback(0, pid, "UnknownWord", word.start, now, null, null))
        } else {
            existing.forEach { dao.undoFeedback(it.id, now) }
        }
        syncItem()
    }

    fun toggleUnclearGrammar(note: GrammarNote) = action {
        val step = mutable.value.step
        if (step != Step.Unpack && step != Step.Explained) return@action
        val presentation = session.presentationId
        val now = System.currentTimeMillis()
        // Grammar marks are matched by the note key. Tapping again undoes all of them.
        val unclear = dao.marks(presentation)
            .filter { it.kind == "UnclearGrammar" && it.target == note.key }
        if (unclear.isEmpty()) dao.feedback(
            Feedback(
                presentationId = presentation,
                kind = "UnclearGrammar",
                createdAt = now,
                target = note.key,
            )
        ) else unclear.forEach { dao.undoFeedback(it.id, now) }
        syncItem()
    }

    /**
     * Applies only when the card asks to record first.
     */
    fun notNow() {
        if (!mutable.value.log.recordFirst) return
        event("NotNow", resync = true) { it.copy(notNow = true) }
        notNows += 1
        // The offer appears only if speaking is not already paused for today.
        if (notNows == 2 && !paused("Speak", System.currentTimeMillis())) {
            notice("Not speaking right now?", "Pause for today") { pauseToday("Speak") }
        }
    }

    fun openWord(index: Int) {
        val step = mutable.value.step
        // Before the answer is in, or while the item is locked, opening a word records nothing.
        if (step == Step.Read || step == Step.Unpack || mutable.value.log.locked) return
        val now = System.currentTimeMillis()
        // Panel and ReadingShown share one timestamp; only the second resyncs.
        event("Panel", index.toString(), at = now)
        event("ReadingShown", index.toString(), at = now, resync = true) {
            it.copy(readingsShown = it.readingsShown + index)
        }
    }

    fun showReadings() {
        // Recorded once per item; later calls return early.
        if (mutable.value.log.allReadings) return
        event("ReadingShown", "all", resync = true) { it.copy(allReadings = true) }
    }

    fun opened(kind: String) = event(kind)

    /**
     * Because && binds tighter than ||, the condition reads "not Recall, Listen or Prompt, or
     * recording".
     */
    fun skip() = action {
        val step = mutable.value.step
        if (step != Step.Recall && step != Step.Listen && step != Step.Prompt || mutable.value.recording) return@action
        player.stop()
        // The take is discarded before advancing, so no late result lands on the next item.
        discardSpeech()
        advance(
            true,
            StudyEvent(
                presentationId = session.presentationId,
                kind = "Skip",
                at = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Only Dictation and Speak can be paused this way, and never while recording.
     */
    fun cantNow() = action {
        val activity = mutable.value.activity
        if ((activity != "Dictation" && activity != "Speak") || mutable.value.recording) return@action
        player.stop()
        discardSpeech()
        pause(activity)
        // The count is set to PAUSE_AFTER, so advance's skip count becomes PAUSE_AFTER + 1 and
        // does not offer the pause again.
        skips[activity] = Rests.PAUSE_AFTER
        advance(
            true,
            StudyEvent(
                presentationId = session.presentationId,
                kind = "CantNow",
                at = System.currentTimeMillis(),
                detail = activity,
            ),
            message = if (activity == "Dictation") "No more dictations today" else "No more speaking tasks today",
            paused = activity,
        )
        // Cleared after the advance, which could otherwise leave an offer showing.
        mutable.update { it.copy(pauseOffer = null) }
    }

    /**
     * The pause lasts until the end of the current day, as Rests.endOfDay computes it.
     */
    private fun pause(activity: String) = preferences.edit()
        .putLong("paused.$activity", Rests.endOfDay(System.currentTimeMillis())).apply()

    /**
     * Removing the key lifts the pause at once.
     */
    private fun resume(activity: String) = preferences.edit().remove("paused.$activity").apply()

    /**
     * The notice's Undo only lifts the pause; the dismissed offer does not come back.
     */
    fun pauseToday(activity: String) {
        pause(activity)
        mutable.update { it.copy(pauseOffer = null) }
        notice(
            if (activity == "Dictation") "No more dictations today." else "No speaking today.",
            "Undo",
        ) { resume(activity) }
    }

    /**
     * Hides the offer without pausing anything.
     */
    fun dismissPause() = mutable.update { it.copy(pauseOffer = null) }

    /**
     * The step check happens before the player stops, so a tap on any other step leaves the audio
     * playing.
     */
    fun rate(rating: Int) {
        if (mutable.value.step != Step.Rate) return
        player.stop()
        action {
            // A session without a memory card has nothing to rate.
            val key = session.memoryKey ?: return@action
            db.withTransaction { saveRating(key, rating) }
            advance()
        }
    }

    private suspend fun applyRating(
        pid: Long,
        card: MemoryCard,
        rating: Int,
        lessonId: String?,
        at: Long,
    ) {
        // Never record a review earlier than the card's last one.
        val t = at.coerceAtLeast(card.lastReview)
        // Without a lesson id, the card's last lesson is kept.
        val updated = MemoryScheduler.rate(card, rating, t, lessonId ?: card.lastLesson)
        dao.card(updated)
        // The before and after JSON let replaceRating roll this rating back.
        dao.memoryReview(
            MemoryReview(
                cardKey = card.key,
                presentationId = pid,
                rating = rating,
                at = t,
                beforeJson = card.toJson(),
                afterJson = updated.toJson(),
            )
        )
    }

    /**
     * Replaces the latest rating of a card on one presentation.
     */
    internal suspend fun replaceRating(
        pid: Long,
        key: String,
        rating: Int,
        lessonId: String?,
        fresh: MemoryCard?,
    ) {
        val prev = dao.latestRating(pid, key)
        // Giving the same rating again changes nothing.
        if (prev != null && prev.rating == rating) return
        // Uses the stored card, else the given fresh card; with neither, nothing is rated.
        var card = dao.card(key) ?: fresh ?: return
        // If the card still reflects the previous rating, roll it back before rating again.
        if (prev != null && card.toJson() == prev.afterJson) {
            // The card is rolled back only when it still equals the state the previous rating
            // left, so a later change is not erased.
            card = memoryCardFromJson(prev.beforeJson)
            dao.updateRating(prev.copy(undone = true))
        }
        // The new rating uses the current time, which applyRating raises to the card's last review
        // if needed.
        applyRating(pid, card, rating, lessonId, System.currentTimeMillis())
    }

    /**
     * Grading happens only on the Listen step.
     */
    fun checkDictation(typed: String) = action {
        val lesson = requireNotNull(mutable.value.lesson)
        if (mutable.value.step != Step.Listen) return@action
        val pid = session.presentationId
        val at = System.currentTimeMillis()
        // A blank answer is stored as giving up.
        if (typed.isBlank()) {
            db.withTransaction { checkDictationGaveUp(pid, at) }
        } else {
            val graded = Dictation.compare(lesson, typed, dictationContext!!.await())
            // An unusable answer, such as one typed on the wrong keyboard, stores nothing, so the
            // learner can type it again.
            if (!graded.usable) {
                notice(
                    if (lesson.language == "vi")
                        "Switch to a Vietnamese keyboard with tone marks, then check again."
                    else
                        "Switch to a Japanese keyboard (kana or kanji), then check again."
                )
                return@action
            }
            // Produces one (heard, written) pair per lesson word, with (false, null) where grading
            // gave no result. For example, three words with grades only for 0 and 2 give [g0,
            // (false, null), g2].
            val words = lesson.words.indices.map { i ->
                graded.words.firstOrNull { it.index == i }
                    ?.let { it.heard to it.written } ?: (false to null)
            }
            db.withTransaction { checkDictationAttempt(pid, at, typed, words) }
        }
        syncItem()
    }

    /**
     * Ignored on every step but Prompt.
     */
    fun showJapanese() = action {
        if (mutable.value.step != Step.Prompt) return@action
        val pid = session.presentationId
        val at = System.currentTimeMillis()
        db.withTransaction { ShowJapanese(this@StudyViewModel, pid, at)() }
        syncItem()
        // Audio always plays after the text is shown, whatever the auto-play setting.
        autoPlay(force = true)
    }

    /**
     * Allowed once per item, and not after giving up.
     */
    fun anotherWay() {
        val s = mutable.value
        if (s.step != Step.Spoken || s.log.anotherWay || s.log.gaveUp) return
        val spoken = s.spoken
        // Only a partial match that was not flagged can ask for another wording.
        if (spoken == null || spoken.full || spoken.flagged != null) return
        event("AnotherWay", resync = true) { it.copy(anotherWay = true) }
    }

    /**
     * Ignored on every step but Offer.
     */
    fun startFluency(listen: Boolean) {
        if (mutable.value.step != Step.Offer) return
        event("FluencyStart", if (listen) "listen" else "read", resync = true)
        viewModelScope.launch {
            // The first line plays 150 ms after the start event is queued.
            delay(150)
            playLine()
        }
    }

    /**
     * Ignored on every step but Fluency.
     */
    fun fluencyNext() {
        val value = mutable.value
        if (value.step != Step.Fluency) return
        val fluencyLine = value.log.fluencyLine
        player.stop()
        // The last line of the scene moves on instead of playing another.
        if (fluencyLine + 1 >= value.scene.size) {
            // Logged without resync, since next() moves to another item.
            event("FluencyLine", fluencyLine.toString())
            next()
            return
        }
        // The resync moves the log on to the next line before it plays.
        event("FluencyLine", fluencyLine.toString(), resync = true)
        // Each new line starts with its text hidden.
        mutable.update { it.copy(lineShown = false) }
        viewModelScope.launch {
            delay(150)
            playLine()
        }
    }

    /**
     * Logged once per line showing.
     */
    fun showLineText() {
        if (mutable.value.lineShown) return
        mutable.update { it.copy(lineShown = true) }
        event("ShowText", mutable.value.log.fluencyLine.toString())
    }

    fun lookUp(line: Lesson, index: Int) {
        event("LookedUp", "${line.id}:$index")
    }

    /**
     * Plays the line at fluencyLine within the scene.
     */
    fun playLine() {
        val value = mutable.value
        // An index past the end of the scene plays nothing.
        val line = value.scene.getOrNull(value.log.fluencyLine) ?: return
        playAudio(line, true)
    }

    /**
     * Leaves the current item.
     */
    fun next() {
        val step = mutable.value.step
        // Steps still awaiting an answer cannot advance this way and are ignored; on every other
        // step the player stops and the take is discarded first.
        if (step != Step.Read && step != Step.Unpack && step != Step.Recall && step != Step.Listen &&
            step != Step.Prompt
        ) {
            player.stop()
            discardSpeech()
            action { advance() }
        }
    }

    /**
     * Ignored on every step but Offer.
     */
    fun skipFluency() {
        if (mutable.value.step != Step.Offer) return
        next()
    }

    /**
     * Reopens the item that was left most recently.
     */
    fun undo() {
        // A local copy keeps the value stable for the action, which clears the field later.
        val previous = previous
        if (previous == null || mutable.value.recording) return
        player.stop()
        discardSpeech()
        action {
            val now = System.currentTimeMillis()
            val reopened = db.withTransaction { ReopenPrevious(this, previous, now)() }
            // A pause set by cantNow on that item is lifted.
            previous.paused?.let { resume(it) }
            // Undoing a skip gives the activity its skip back.
            if (previous.skipped) {
                // For example, a count of 2 drops to 1, and a missing count stays at 0.
                dao.presentation(previous.presentationId)?.activity?.let { activity ->
                    skips[activity] = ((skips[activity] ?: 1) - 1).coerceAtLeast(0)
                }
            }
            // Previous is cleared, so undo reaches back one item only.
            session = reopened
            this.previous = null
            refresh()
        }
    }

    /**
     * Called when the screen goes away.
     */
    fun leave() {
        if (!::session.isInitialized) return
        val value = mutable.value
        stopForBackground()
        // Audio always stops. Logging or setting aside happens once, until resumeStudy clears
        // left.
        if (value.lesson == null || left) return
        left = true
        leftItem = 0L
        // On steps still awaiting an answer, the item is set aside quietly; elsewhere a Leave
        // event is logged and the item remembered for Return and Book events.
        when (value.step) {
            Step.Listen, Step.Recall, Step.Prompt -> action {
                val event = StudyEvent(
                    presentationId = session.presentationId,
                    kind = "SetAside",
                    at = System.currentTimeMillis()
                )
                advance(skipEvent = event, setAside = true, quiet = true)
            }
            else -> {
                // Only remembered on this branch, so a set-aside item never gets a Return event.
                leftItem = session.presentationId
                event("Leave")
            }
        }
    }

    /**
     * Clears the left state so a later leave can be recorded again.
     */
    fun resumeStudy() {
        if (::session.isInitialized && left) {
            left = false
            val step = mutable.value.step
            val leftItem = leftItem
            // Return is logged only when the learner is still on the item they left.
            if (leftItem != 0L && leftItem == session.presentationId) {
                event("Return")
            }
            this.leftItem = 0L
            // Listen audio restarts on return because leave() stopped it.
            if (step == Step.Listen) autoPlay(true)
        }
    }

    /**
     * Records that the learner opened the library while away from an item.
     */
    fun libraryOpened() {
        val step = mutable.value.step
        // left is set only after the session exists, so the short-circuit keeps session from being
        // read before startup.
        if (left && leftItem == session.presentationId && mutable.value.lesson != null &&
            (step == Step.Read || step == Step.Unpack || step == Step.Answered)
        ) {
            event("Book")
        }
    }

    /**
     * Starts a run of due reviews.
     */
    fun reviewOnly() {
        player.stop(); discardSpeech()
        action {
            val now = System.currentTimeMillis(); val model = modelOrNull()
            // The plan is made with no scene, and read-throughs are dropped.
            val reviewPlan = model?.let { makePlan(it, session, null, now) }.orEmpty()
                .filter { it.activity != "Fluency" }
            if (reviewPlan.isEmpty()) { notice("Nothing is due yet."); return@action }
            // The current item is kept as a Resume entry in the "pid|memoryKey" form that choose()
            // parses.
            val resume = session.currentId?.let { PlanEntry("Resume", it, "${session.presentationId}|${session.memoryKey.orEmpty()}") }
            // left is cleared, so the next leave is recorded again.
            reviewing = true; left = false
            session = db.withTransaction { ReviewOnly(this, reviewPlan, resume, now)() }
            previous = null; refresh(); enter()
        }
    }

    /**
     * Switches to another study stage.
     */
    fun chooseStage(stage: String) {
        player.stop(); discardSpeech()
        action {
            // Unknown stages and the current stage are ignored.
            if (stage !in STAGES) return@action
            if (stage == session.stage) return@action
            // A saved session for that stage is reused with slot 1; otherwise a new one starts.
            val base = dao.stageSession(corpus.release, stage)?.copy(slot = 1)
                ?: StudySession(id = UUID.randomUUID().toString(), release = corpus.release, stage = stage)
            // The model is built only when the session will need a plan.
            val model = if (base.currentId == null && needsPlan(base)) modelOrNull() else null
            val current = db.withTransaction {
                chooseInTransaction(base, model)
            }
            session = current
            previous = null
            refresh()
            enter()
        }
    }

    /**
     * The old session id is replaced with a new one for the same stage.
     */
    fun restartStage() {
        player.stop(); discardSpeech()
        action {
            val fresh = StudySession(id = UUID.randomUUID().toString(), release = corpus.release, stage = session.stage)
            session = db.withTransaction { restartStageChoose(fresh) }
            previous = null; refresh(); enter()
        }
    }

    /**
     * In review, the context shows the lessons of the scene already read. Outside review, it shows
     * the lessons up to the current position. While the item is unanswered, the current lesson is
     * hidden.
     */
    fun context(): List<Lesson> {
        val s = mutable.value; val lesson = s.lesson ?: return emptyList()
        // These are the steps on which the current lesson's example would give away the answer.
        val hideCurrent = s.step == Step.Read || s.step == Step.Unpack || s.step == Step.Recall || s.step == Step.Listen || s.step == Step.Prompt
        // For example, a scene at positions 1–4 with the current lesson at 3 gives [1, 2] while
        // hidden and [1, 2, 3] once answered.
        return if (s.review) s.scene.filter { readIds.contains(it.id) && (!hideCurrent || it.id != lesson.id) }
            else s.scene.filterNot { it.position >= lesson.position && (hideCurrent || it.id != lesson.id) }
    }

    /**
     * Saves the report on the device only.
     */
    fun report(category: String, detail: String) = action {
        val lesson = requireNotNull(mutable.value.lesson)
        dao.report(CorrectionReport(
            lessonId = lesson.id, release = corpus.release, audioSha256 = lesson.audioHash,
            category = category, detail = detail, at = System.currentTimeMillis(),
        ))
        notice("Report saved on this device.")
    }

    /**
     * Writes on IO and reports the count afterwards.
     */
    fun exportReports(uri: Uri) = action {
        val reports = dao.reports()
        // Field names are fixed snake_case keys under a format tag, one object per report.
        val payload = JSONObject().put("format", "japanese-journey-corrections-v1").put("reports", JSONArray().also { all ->
            reports.forEach {
                all.put(JSONObject().put("id", it.id).put("sentence_id", it.lessonId).put("release", it.release)
                    .put("audio_sha256", it.audioSha256).put("category", it.category).put("detail", it.detail).put("created_at_ms", it.at))
            }
        })
        withContext(Dispatchers.IO) { writeReport(uri, payload) }
        notice("${reports.size} correction reports exported.")
    }

    /**
     * Plays only on steps where hearing the sentence gives nothing away, and never on a card that
     * asks to record first.
     */
    fun play() {
        val s = mutable.value; if (!s.log.recordFirst && s.step != Step.Read && s.step != Step.Recall && s.step != Step.Prompt) s.lesson?.let { playAudio(it, true) }
    }

    /**
     * The current lesson is visible once answered and unlocked; any other lesson only after it was
     * read.
     */
    fun exampleVisible(lesson: Lesson): Boolean {
        val s = mutable.value; return if (lesson.id == s.lesson?.id) s.step != Step.Read && s.step != Step.Unpack && !s.log.locked
        else readIds.contains(lesson.id)
    }

    /**
     * Marks a grammar page as read.
     */
    fun markPageRead(page: GrammarPage) {
        if (pageReadsState.value[page.slug] == page.contentHash) return
        // Updated in memory first, so the screen reacts before the write. The write does not take
        // the mutex.
        pageReadsState.update { it + (page.slug to page.contentHash) }
        viewModelScope.launch {
            dao.putPageRead(PageRead(page.slug, page.contentHash, System.currentTimeMillis()))
        }
    }

    /**
     * Plays another lesson's audio, or the current one's.
     */
    fun playExample(lesson: Lesson) {
        val s = mutable.value
        if (s.recording) return
        // Only the current item's playback is logged as Play.
        if (lesson.id == s.lesson?.id) {
            // The current item's log is only touched when it isn't waiting on a recording or locked.
            if (s.log.recordFirst || s.log.locked) return
            event("Play", resync = true) { it.copy(played = true) }
        }
        // A manual play cancels pending auto-play.
        autoPlayJob?.cancel()
        playingOwn = false
        player.setMediaItem(
            MediaItem.fromUri(Uri.parse("asset:///${lesson.audioPath}"))
        )
        player.setPlaybackParameters(PlaybackParameters(mutable.value.prefs.speed))
        player.prepare()
        player.play()
    }

    /**
     * Shared by the manual, automatic and fluency paths.
     */
    private fun playAudio(lesson: Lesson, counted: Boolean, automatic: Boolean = false) {
        if (mutable.value.recording) return
        autoPlayJob?.cancel()
        playingOwn = false
        player.setMediaItem(MediaItem.fromUri(Uri.parse("asset:///${lesson.audioPath}")))
        player.setPlaybackParameters(PlaybackParameters(mutable.value.prefs.speed))
        player.prepare()
        player.play()
        // Only counted playback, after startup, is logged as Play or AutoPlay.
        if (counted && ::session.isInitialized) {
            event(if (automatic) "AutoPlay" else "Play", resync = true) { it.copy(played = true) }
        }
    }

    /**
     * Plays the current sentence after a short delay.
     */
    private fun autoPlay(force: Boolean = false) {
        autoPlayJob?.cancel()
        // Without force, playback follows the auto-play setting.
        if (!force && !mutable.value.prefs.autoPlay) return
        val presentation = session.presentationId
        autoPlayJob = viewModelScope.launch {
            // After the 300 ms delay, playback happens only if the same presentation is still
            // shown and nothing is recording.
            delay(300)
            val s = mutable.value
            // Only play if the same presentation is still showing.
            if (session.presentationId == presentation && s.lesson != null && !s.recording) {
                playAudio(s.lesson, counted = true, automatic = true)
            }
        }
    }

    /** Marks the UI not ready until a ready signal arrives or the timeout passes. */
    private fun awaitReady() {
        // The timeout below marks the UI ready even if no signal arrives, for example when
        // playback never starts.
        awaitingReady = true
        mutable.update { it.copy(recordReady = false) }
        readyJob?.cancel()
        readyJob = viewModelScope.launch {
            // The wait lasts at most 20 s.
            delay(READY_TIMEOUT_MS)
            awaitingReady = false
            mutable.update { it.copy(recordReady = true) }
        }
    }

    /** Ends the wait started by [awaitReady], marking the UI ready after a short delay. */
    private fun recordReadySoon() {
        // Does nothing unless a wait is pending, so later signals are ignored.
        if (!awaitingReady) return
        awaitingReady = false
        readyJob?.cancel()
        readyJob = viewModelScope.launch {
            // Ready follows 3 s after the signal.
            delay(READY_MAX_MS)
            mutable.update { it.copy(recordReady = true) }
        }
    }

    /**
     * Also switches the reading style.
     */
    fun setReadingAid(aid: ReadingAid) {
        // A chosen aid is also remembered as the reading style.
        updatePrefs { it.copy(readingAid = aid,
            readingStyle = if (aid != ReadingAid.None) aid else it.readingStyle) }
        // Choosing an aid while answered counts as showing all readings.
        if (aid != ReadingAid.None && mutable.value.step == Step.Answered) showReadings()
    }

    /** Shows or hides the current item's readings. */
    fun toggleReadings() {
        // Does nothing in editions without aids, or before the answer is in.
        val s = mutable.value
        if (edition.aids.isEmpty() || s.step == Step.Read ||
            s.step == Step.Unpack || s.step == Step.Recall) return
        val showing = readingsAid(s) != ReadingAid.None
        // Hidden readings appear when an aid is chosen; shown ones are hidden; with no aid chosen,
        // the remembered style is used.
        when {
            !showing && s.prefs.readingAid != ReadingAid.None -> showReadings()
            showing -> setReadingAid(ReadingAid.None)
            else -> setReadingAid(s.prefs.readingStyle)
        }
    }

    /** Sets the reading style; an aid already showing switches to it. */
    fun setReadingStyle(style: ReadingAid) {
        // Ignores None and styles the edition does not offer.
        if (style == ReadingAid.None || style !in edition.aids) return
        updatePrefs { it.copy(readingStyle = style,
            readingAid = if (it.readingAid != ReadingAid.None) style else ReadingAid.None) }
    }

    /**
     * Flips the grammar panel and stores it.
     */
    fun toggleGrammar() = updatePrefs { it.copy(grammarOpen = !it.grammarOpen) }

    fun setAutoPlay(on: Boolean) = updatePrefs { it.copy(autoPlay = on) }
    fun setSentenceSize(size: Int) = updatePrefs { it.copy(sentenceSize = size) }
    fun setMirrored(on: Boolean) = updatePrefs { it.copy(mirrored = on) }
    fun setCheckSpeech(on: Boolean) = updatePrefs { it.copy(checkSpeech = on) }
    /**
     * Persists the setting at once.
     */
    fun setSpeakStep(on: Boolean) {
        updatePrefs { it.copy(speakStep = on) }
        // Turning it off while a card asks to record first counts as a NotNow.
        if (!on && mutable.value.log.recordFirst) notNow()
    }

    fun setListening(on: Boolean) = updatePrefs { it.copy(listening = on) }
    fun setFuriganaFirst(on: Boolean) = updatePrefs { it.copy(furiganaFirst = on) }
    fun setReadThroughs(on: Boolean) = updatePrefs { it.copy(readThroughs = on) }

    /**
     * Stores the new speed.
     */
    fun speed(value: Float) {
        updatePrefs { it.copy(speed = value) }
        // The learner's own take keeps playing at 1×.
        if (!playingOwn) player.setPlaybackParameters(PlaybackParameters(value))
    }

    /** Turns the speaking step off, leaves the prompt if it is showing, and tells the user. */
    fun turnSpeakingOff() {
        // Checked before the setting changes.
        val voice = mutable.value.step == Step.Prompt
        setSpeakStep(false)
        // On the prompt, the task is left and speaking is paused for today.
        if (voice) cantNow()
        notice("Speaking is off. Turn it back on in Settings.")
    }

    /** Resumes study and looks for reviews when no lesson is up and the session isn't finished. */
    fun continueStudy() {
        // Any pending resume runs first.
        resumeStudy()
        if (::session.isInitialized && mutable.value.lesson == null && !mutable.value.finished) {
            checkForReviews()
        }
    }

    // When no lesson is showing, looks for reviews that are due; tells the user if none are.
    fun checkForReviews() = action {
        // Ignored while a lesson is on screen.
        if (mutable.value.lesson != null) return@action
        val model = if (needsPlan(session)) modelOrNull() else null
        session = db.withTransaction { chooseForReview(model) }
        refresh()
        enter()
        if (mutable.value.lesson == null) notice("Nothing is due yet.")
    }

    /** The kanji dictionary, or null outside the Japanese edition or if it can't be opened. */
    fun kanji(): KanjiStore? {
        // Only the Japanese edition has a kanji dictionary.
        if (edition != Edition.Japanese) return null
        // Double-checked: the unlocked read avoids synchronising once the store was tried.
        if (!kanjiTried) {
            synchronized(this) {
                if (!kanjiTried) {
                    // Any failure leaves the store null for good.
                    kanjiStore = try { KanjiStore.open(getApplication()) } catch (e: Exception) { null }
                    kanjiTried = true
                }
            }
        }
        return kanjiStore
    }

    /** True when per-kanji information can be shown. */
    fun kanjiAvailable(): Boolean = kanji() != null

    /**
     * Null when there is no store or no entry.
     */
    fun kanjiMeaning(char: String): String? = kanji()?.entry(char)?.meaning

    /**
     * The kanji the user has met so far: every Han character in the text of a lesson whose
     * example is visible. A set, not a count.
     */
    fun metKanji(): Set<String> {
        // Empty before startup.
        if (!this::corpus.isInitialized) return emptySet()
        val seen = HashSet<String>()
        for (lesson in corpus.lessons) {
            if (!exampleVisible(lesson)) continue
            // Each UTF-16 character of a visible lesson's text is tested and kept when its Unicode
            // script is Han.
            lesson.text.filter { it.code.toInt().let { c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN } }
                .forEach { seen += it.toString() }
        }
        return seen
    }

    // MARK: - Recording
    private fun canRecord(state: StudyUi): Boolean =
        when (state.step) {
            // A prompt can always record.
            Step.Prompt -> true
            // After the answer, recording needs the speaking step and the ready signal.
            Step.Answered, Step.Explained, Step.Spoken -> state.prefs.speakStep && state.recordReady
            else -> false
        }

    /**
     * Null before startup.
     */
    fun corpusOrNull(): Corpus? = if (this::corpus.isInitialized) corpus else null

    /**
     * Starts a take, or stops one already recording.
     */
    fun record() {
        val current = mutable.value
        // Tapping again while recording stops capture, which ends capture.record() below.
        if (current.recording) { capture.stop(); return }
        if (current.recognizing || current.lesson == null) return
        if (!canRecord(current)) return
        player.stop()
        autoPlayJob?.cancel()
        discardTake()
        // The new token makes every older take or check stale.
        val token = ++attempt
        val item = current.lesson
        val pid = session.presentationId
        val phase = current.step
        requestFocus()
        mutable.update { it.copy(recording = true, speechMessage = null) }
        // The meter is sampled every 100 ms until stopped.
        meterJob =
            viewModelScope.launch {
                while (isActive) { meterState.value = RecordingMeter(capture.level, capture.seconds); delay(100) }
            }
        speechJob =
            viewModelScope.launch {
                try {
                    // Suspends until capture stops.
                    val samples = capture.record()
                    // Superseded takes stop quietly.
                    if (token != attempt) return@launch     // superseded by a newer attempt
                    stopMeter()
                    abandonFocus()
                    // A take without usable speech is logged and nothing is stored.
                    if (!VoiceCapture.usable(samples)) {
                        event("NoSpeech")
                        mutable.update { it.copy(recording = false, speechMessage = "No speech was heard. Try again a little closer to the microphone.") }
                        return@launch
                    }
                    // Only the first take of a prompt or answered card may count
                    // as a first recall, and only with the edition's speech check on.
                    val state = mutable.value
                    // Only the first take on Prompt or Answered counts, and only with the speech
                    // check: "first" on a prompt, an encoded eligibility or "practice" when
                    // answered. Every other take is practice.
                    val detail = if (state.log.takes == 0 && (phase == Step.Answered || phase == Step.Prompt) && edition.speechCheck) {
                        if (phase == Step.Prompt) "first" else
                            Takes.eligibility(item, state.log.played) { index -> readingVisible(state, index) }
                                ?.let(Takes::encode) ?: "practice"
                    } else "practice"
                    // The take is audio on disk first; rows get committed below.
                    val file = takeFile(pid)
                    // The audio and its detail are written on IO.
                    withContext(Dispatchers.IO) { recordSaveAudio(samples, file, detail, pid) }
                    // The token is checked again, because a newer take may have started during the
                    // write.
                    if (token != attempt) return@launch     // superseded by a newer attempt
                    ownRecording = file
                    val takenAt = System.currentTimeMillis()
                    mutex.withLock {
                        db.withTransaction {
                            recordTakeEvent(pid, takenAt, detail, phase)
                        }
                        if (pid == session.presentationId) syncItem()
                    }
                    // Recording waits for the sentence audio that plays next.
                    awaitReady()
                    mutable.update { it.copy(recording = false, ownAudio = true) }
                    // The sentence is replayed after the take.
                    playAudio(item, counted = true, automatic = true)
                    // Automatic checking follows the setting, except that prompts and spoken
                    // answers are always checked.
                    if (edition.speechCheck && (current.prefs.checkSpeech || phase == Step.Prompt || phase == Step.Spoken)) {
                        // A counted take is checked as a first recall; practice goes to the recognizer.
                        if (detail != "practice") checkFirst(pid, item, samples, detail, token)
                        else recognize(token, samples, item, pid, detail)
                    }
                } catch (cancelled: CancellationException) {
                    // cancellation ends the attempt quietly
                } catch (exception: Exception) {
                    // Only the current take reports a failure.
                    if (token == attempt) {
                        event("MicFailure", exception.message ?: "")
                        mutable.update { it.copy(recording = false, recognizing = false, speechMessage = "Couldn't record. Another app may be using the microphone.") }
                    }
                } finally {
                    // Cleanup is also skipped for superseded takes, since a newer take owns the
                    // meter and focus.
                    if (token == attempt) {
                        stopMeter()
                        abandonFocus()
                    }
                }
            }
    }

    /**
     * Because && binds before ||, new kanji count only in the Japanese edition; any other single
     * condition makes the reading visible on its own.
     */
    private fun readingVisible(state: StudyUi, index: Int): Boolean =
        edition == Edition.Japanese && index in state.newKanji ||
            readingsAid(state) != ReadingAid.None || state.log.allReadings ||
            index in state.log.readingsShown || state.log.furiganaFirst ||
            state.log.screenReader

    /**
     * Starts the check of a first take.
     */
    private fun checkFirst(pid: Long, lesson: Lesson, samples: FloatArray?, detail: String, token: Long = -1L) {
        val running = firstChecks[pid]
        if (running != null && running.isActive) {
            return
        }
        val job = Ref.ObjectRef<Job>()
        // The Ref lets the launched coroutine receive its own Job, which exists only after launch
        // returns.
        job.element = viewModelScope.launch { runFirstCheck(samples, token, lesson, pid, detail, job) }
        firstChecks[pid] = job.element
    }

    /**
     * Either hands a first take to checkFirst or drops it.
     */
    private fun checkFirstLater(pid: Long) {
        val running = firstChecks[pid]
        if (running != null && running.isActive) {
            return
        }
        // With checks off, the file is simply deleted.
        val file = firstFile(pid)
        // Lesson and detail are read under the mutex, as in restoreTake.
        if (edition.speechCheck && mutable.value.prefs.checkSpeech) {
            viewModelScope.launch {
                val (lesson, detail) = mutex.withLock {
                    val lessonId = dao.presentation(pid)?.lessonId
                    val lesson = corpus.lessons.firstOrNull { it.id == lessonId }
                    lesson to dao.events(pid).firstOrNull { it.kind == "Take" }?.detail
                }
                // Practice takes and missing lessons do not count as first takes; the file is
                // deleted on IO.
                if (lesson != null && detail != null && detail != "practice") {
                    checkFirst(pid, lesson, null, detail)
                    return@launch
                }
                withContext(Dispatchers.IO) { deleteCheckFile(file) }
            }
            return
        }
        file.delete()
    }

    /**
     * Checks the current take again on request.
     */
    fun checkTake() {
        if (!edition.speechCheck) return
        val lesson = mutable.value.lesson ?: return
        val value = mutable.value
        if (value.recording || value.recognizing) return
        val pid = session.presentationId
        val token = ++attempt
        // A pending first take is rechecked from its stored detail.
        if (firstFile(pid).exists()) {
            viewModelScope.launch {
                val detail = mutex.withLock {
                    dao.events(pid).firstOrNull { it.kind == "Take" }?.detail
                } ?: return@launch
                checkFirst(pid, lesson, null, detail, token)
            }
            return
        }
        // Otherwise the saved take is checked as practice.
        val file = ownRecording ?: return
        speechJob = viewModelScope.launch {
            try {
                // The samples are read on IO.
                val samples = withContext(Dispatchers.IO) { takeSamples(file) }
                recognize(token, samples, lesson, pid, "practice")
            } catch (error: CancellationException) {
                // Cancelled: nothing to report.
            } catch (error: Exception) {
                checkFailed(token, error)
            }
        }
    }

    /**
     * Only the current token reports a failure.
     */
    internal fun checkFailed(token: Long, error: Exception) {
        if (token == attempt) {
            mutable.update {
                it.copy(
                    busy = false,
                    recognizing = false,
                    speechMessage = "Couldn't check this recording. It's kept; try again.",
                    checkFailed = true,
                )
            }
        }
    }

    /**
     * Transcribes a recording, compares it with the lesson, shows the result and stores the
     * attempt. The recording file is deleted afterwards unless it was made for practice.
     */
    internal suspend fun recognize(token: Long, samples: FloatArray, lesson: Lesson, pid: Long, detail: String) {
        // True while the screen still shows this recording's presentation.
        fun onScreen() = token == this.attempt && pid == session.presentationId

        // The screen shows progress only for the current take.
        if (onScreen()) {
            mutable.update {
                it.copy(
                    recognizing = true,
                    checkingSince = System.currentTimeMillis(),
                    speechMessage = null,
                )
            }
        }
        // Runs even if the take is stale; stale results are still stored, but are not shown.
        val recognition = recognizer.transcribe(samples)
        // The first run is left out of the slowness test.
        val firstRecognition = recognitions++ == 0
        // After the first run, a check that takes much longer than the audio points to a throttled phone.
        val slow =
            !firstRecognition &&
                recognition.milliseconds > 4000L &&
                recognition.milliseconds > 2000 * recognition.audioSeconds
        // For example, 4.5 s for 1.5 s of audio is slow: more than 4000 ms and more than 3000 ms.
        val heatHint =
            if (onScreen() && !heatHintShown && (slow || thermalThrottling())) {
                heatHintShown = true
                "The phone is warm, so checking is slower. You can turn off automatic checking in Settings and still replay your recordings."
            } else {
                null
            }
        // Formatted as "model · 4.5 s for 1.5 s of audio".
        val details =
            recognition.model + " \u00b7 " + "%.1f".format(recognition.milliseconds / 1000.0) +
                " s for " + "%.1f".format(recognition.audioSeconds) + " s of audio"
        // Read under the mutex.
        val activity = mutex.withLock { dao.presentation(pid)?.activity }
        val now = System.currentTimeMillis()
        val practice = detail == "practice"
        // Only non-practice takes delete the first-take file afterwards.
        val deleteRecording = !practice

        val attempt: Attempt?
        if (activity == "Speak") {
            val match = SpokenCheck.closest(lesson, wordings.of(lesson.id) ?: emptyList(), recognition.text)
            if (onScreen()) {
                mutable.update { ui ->
                    ui.copy(
                        recognizing = false,
                        speech = match.comparison,
                        recognitionInfo = details,
                        speechHint = heatHint,
                        spoken = if (practice) ui.spoken else match,
                    )
                }
            }
            // When the normalised text is empty, no attempt is stored.
            attempt =
                if (SpeechDiff.normalize(match.comparison.cleaned).isEmpty()) {
                    null
                } else {
                    Attempt(
                        presentationId = pid,
                        kind = if (practice) "Practice" else "Meaning",
                        at = now,
                        answer = recognition.text,
                        result =
                            if (practice) Attempt.speech(match.results)
                            else Attempt.meaning(match.wording, match.results),
                    )
                }
        } else {
            // Every other activity compares against the lesson text.
            val comparison = SpeechDiff.compare(lesson.text, lesson.words, recognition.text)
            if (onScreen()) {
                mutable.update {
                    it.copy(
                        recognizing = false,
                        speech = comparison,
                        recognitionInfo = details,
                        speechHint = heatHint,
                    )
                }
            }
            val results = SpeechDiff.wordResults(lesson.text, lesson.words, comparison)
            // Decodes the take's detail as stored by record().
            val takes = Takes.decode(detail)
            // Per-word flags make it a ReadAloud attempt; otherwise it is stored as practice.
            attempt =
                if (SpeechDiff.normalize(comparison.cleaned).isEmpty()) {
                    null
                } else if (takes != null) {
                    Attempt(
                        presentationId = pid,
                        kind = "ReadAloud",
                        at = now,
                        answer = recognition.text,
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
                        answer = recognition.text,
                        result = Attempt.speech(results),
                    )
                }
            // The lesson's words no longer need another take.
            if (takes != null) {
                takenItems.addAll(lesson.words.map { Item.word(it.meaning.id) })
            }
        }

        // No attempt is stored; a non-practice file is still deleted.
        if (attempt == null) {
            if (onScreen()) {
                mutable.update { it.copy(recognizing = false, speechMessage = "No words were recognized.") }
            }
            // Practice takes keep their file.
            if (!practice) {
                withContext(Dispatchers.IO) { firstFile(pid).delete() }
            }
            return
        }

        // The attempt is stored under the mutex.
        mutex.withLock {
            // A kind that was already recorded for this presentation only counts as practice.
            val repeated = attempt.kind != "Practice" && dao.attempts(pid).any { it.kind == attempt.kind }
            // A repeated kind is stored as practice with empty results.
            dao.attempt(
                if (repeated) attempt.copy(kind = "Practice", result = Attempt.speech(emptyList())) else attempt
            )
            // The item resyncs only if it is still current.
            if (pid == session.presentationId) {
                syncItem()
            }
        }
        // Deleted after storing, so a failure before this point keeps the file for a retry.
        if (deleteRecording) {
            withContext(Dispatchers.IO) { firstFile(pid).delete() }
        }
    }

    /**
     * Stops waiting for a check.
     */
    fun cancelRecognition() {
        if (!mutable.value.recognizing) return
        speechJob?.cancel()
        speechJob = null
        // The bumped token makes a late result invisible.
        attempt += 1
        mutable.update { it.copy(recognizing = false, speechMessage = "Stopped waiting. Your recording is kept.") }
    }

    /**
     * Thermal status exists only on Android Q and later.
     */
    private fun thermalThrottling(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            getApplication<Application>().getSystemService(PowerManager::class.java)!!.currentThermalStatus >=
            PowerManager.THERMAL_STATUS_MODERATE

    /**
     * Also clears the meter display.
     */
    private fun stopMeter() {
        meterJob?.cancel()
        meterJob = null
        meterState.value = RecordingMeter()
    }

    /**
     * Focus is exclusive and transient while recording.
     */
    private fun requestFocus() {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .build()
        // Kept so abandonFocus can release it.
        focus = request
        audio?.requestAudioFocus(request)
    }

    /**
     * Releases focus at most once.
     */
    private fun abandonFocus() {
        focus?.let { audio?.abandonAudioFocusRequest(it) }
        focus = null
    }

    /**
     * Logged in both cases.
     */
    fun microphoneDenied(permanently: Boolean) {
        event("MicFailure", if (permanently) "denied permanently" else "denied")
        // Only a permanent denial blocks speaking tasks.
        if (permanently) preferences.edit().putBoolean("micBlocked", true).apply()
        mutable.update {
            it.copy(
                speechMessage =
                if (permanently) "Microphone access is off for this app. You can turn it on in Settings, or turn speaking off."
                else "Microphone permission is needed to record. You can still continue studying.",
                micBlocked = permanently,
            )
        }
    }

    /**
     * Removes the permanent block.
     */
    fun microphoneAllowed() {
        if (micBlocked()) preferences.edit().remove("micBlocked").apply()
    }

    /**
     * Plays the learner's own take.
     */
    fun replayMine() {
        if (mutable.value.recording) return
        // Replaying ends the ready wait.
        if (awaitingReady) recordReadySoon()
        val file = ownRecording?.takeIf { it.exists() } ?: return
        playingOwn = true
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        // Own takes always play at 1×.
        player.playbackParameters = PlaybackParameters(1f)
        player.prepare()
        player.play()
    }

    // Clear the transient speech message.
    fun dismissSpeechMessage() {
        mutable.update { it.copy(speechMessage = null) }
    }

    // Hard stop when the activity goes to the background. Stops playback and
    // discards any take in progress.
    fun stopForBackground() {
        // Read before the player stops.
        val wasRecording = mutable.value.recording
        player.stop()
        autoPlayJob?.cancel()
        if (awaitingReady) recordReadySoon()
        // Without a take in progress, only playback stops.
        if (!wasRecording) return
        // The token bump drops any late result from this take.
        attempt += 1
        capture.stop()
        speechJob?.cancel()
        stopMeter()
        abandonFocus()
        mutable.update { it.copy(recording = false, speechMessage = "The take was interrupted. Try again.") }
    }

    // Stops a take in progress, recognition, the level meter and audio focus,
    // and forgets the user's own recording.
    private fun discardSpeech() {
        // Bumps the token so results in flight are ignored.
        attempt += 1
        capture.stop()
        speechJob?.cancel()
        speechJob = null
        stopMeter()
        abandonFocus()
        readyJob?.cancel()
        awaitingReady = false
        // Replay is unavailable until the next take.
        ownRecording = null
        mutable.update {
            it.copy(
                recording = false, recognizing = false, speechMessage = null, micBlocked = false,
                speech = null, ownAudio = false,
            )
        }
    }

    // Cancels recognition of the current take and clears its result.
    private fun discardTake() {
        // The take file and ownRecording are kept.
        speechJob?.cancel()
        speechJob = null
        mutable.update { it.copy(recognizing = false, speechMessage = null) }
    }

    /**
     * Reads stored settings, with defaults.
     */
    private fun loadPrefs(): StudyPrefs {
        // The legacy furigana flag is used when no aid was saved.
        val legacy = if (preferences.getBoolean("furigana", false)) ReadingAid.Furigana else ReadingAid.None
        val aid = preferences.getString("readingAid", null)
            ?.let { saved -> ReadingAid.entries.firstOrNull { it.name == saved } }
            ?: legacy
        // Aids the edition does not offer fall back to None.
        val usableAid = aid.takeIf { it in edition.aids } ?: ReadingAid.None
        // For example, sentenceSize defaults to 32 and speed to 1.0.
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

    /**
     * Every change writes the whole preference set.
     */
    private fun updatePrefs(change: (StudyPrefs) -> StudyPrefs) {
        val next = change(mutable.value.prefs)
        mutable.update { it.copy(prefs = next) }
        // The legacy "furigana" key is removed, so loadPrefs reads the newer keys from now on.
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

    /**
     * Releases speech, the player and the database.
     */
    override fun onCleared() {
        discardSpeech()
        // viewModelScope is already cancelled here, so a fresh IO scope closes the recognizer.
        CoroutineScope(Dispatchers.IO).launch { recognizer.close() }
        player.release()
        db.close()
    }

    // Stages that have at least one lesson in the loaded corpus; "All" is always kept.
    val stages: List<String>
        get() {
            // Before startup only "All" is listed.
            if (!::corpus.isInitialized) return listOf("All")
            // Stages without lessons are left out.
            return STAGES.filter { stage -> stage == "All" || corpus.lessons.any { it.stage == stage } }
        }

    /**
     * Captures what undo needs: the old session, the presentation, whether it was skipped, its
     * rest before the change, its return before the change and any pause it set.
     */
    internal data class Previous(
        val session: StudySession,
        val presentationId: Long,
        val skipped: Boolean,
        val restKey: String?,
        val rest: TaskRest?,
        val returnBefore: SentenceReturn?,
        val paused: String? = null,
    )
}
