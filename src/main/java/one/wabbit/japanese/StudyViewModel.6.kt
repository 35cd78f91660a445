package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    @Volatile
    private var cachedModel: LearnerModel? = null
    internal lateinit var cardItems: Map<String, Item>
    internal lateinit var catalog: List<ItemInfo>
    internal lateinit var corpus: Corpus
    internal lateinit var session: StudySession
    internal val dao: ProgressDao
    private val mutex = Mutex()
    private val mutable: MutableStateFlow<StudyUi>
    val ui: StateFlow<StudyUi>
    @Volatile
    internal var wordings: Wordings? = null
    /* Items of each stage, computed once on first request. */
    private val stageItems = mutableMapOf<String, Set<Item>>()

    companion object {
        // For example, "x.db" gives "preferences-x.db".
        fun preferencesName(databaseName: String): String =
            if (databaseName == "study.sqlite") "study-preferences" else "preferences-$databaseName"
    }

    private fun event(kind: String, detail: String, pid: Long, at: Long, resync: Boolean = false,
                      local: ((ItemLog) -> ItemLog)? = null) {
        // Events before a session exists, or with presentation id 0, are dropped.
        if (!::session.isInitialized || pid == 0L) return
        // The log shown on screen changes at once, and only for the current presentation. The
        // stored event follows later.
        if (local != null && pid == session.presentationId) mutable.update { it.copy(log = local(it.log)) }
        viewModelScope.launch {
            try {
                /* One at a time, so events are stored in order. */
                mutex.withLock {
                    dao.event(StudyEvent(presentationId = pid, kind = kind, at = at, detail = detail))
                    // The presentation may have changed while waiting for the lock, so the id is
                    // checked again here.
                    if (resync && pid == session.presentationId) syncItem()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the catch-all below does not swallow it and the
                // coroutine still stops.
                throw e
            } catch (e: Exception) {
                /* A failed write is dropped. */
            }
        }
    }

    internal fun itemsOf(stage: String): Set<Item> =
        stageItems.getOrPut(stage) { corpus.forStage(stage).flatMap { it.items() }.toSet() }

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
            val evidence = KnowledgeHistory.evidence(
                corpus, presentations, feedback, ratings, attempts, events, cardItems, wordings = wordings)
            LearnerModel.build(catalog, evidence.items, evidence.sentences, now = now)
        }
        // Volatile, so other threads read the latest model once it is built.
        cachedModel = result
        return result
    }

}
