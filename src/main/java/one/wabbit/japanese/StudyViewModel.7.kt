package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    internal val dao = AppDatabase.get(application).progressDao()
    internal lateinit var corpus: Corpus
    private val preferences = application.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE)

    private val mutable = MutableStateFlow(StudyUi())

    internal lateinit var catalog: List<ItemInfo>
    internal lateinit var session: StudySession
    /**
     * Cancellation is rethrown so the coroutine still stops; any other failure loading the learner
     * yields null.
     */
    internal suspend fun modelOrNull(): LearnerModel? = try { learner() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }

    // ---- due ----

    fun updateDue() {
        if (!::catalog.isInitialized) return
        if (!::session.isInitialized) return
        viewModelScope.launch {
            // On failure the previous due value stays in place; cancellation still propagates.
            try {
                val learner = learner()
                // Lessons introduced so far, without duplicates
                val introduced = corpus.forStage(session.stage).take(session.nextNew).distinctBy { it.id }
                val due = withContext(Dispatchers.Default) { dueFor(learner, this@StudyViewModel, introduced) }
                mutable.update { it.copy(due = due) }
            } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        }
    }

    // ---- knowledge ----

    suspend fun knowledge(): KnowledgeReport? {
        if (!::catalog.isInitialized) return null
        if (!::session.isInitialized) return null
        val stage = session.stage
        // take() runs before distinctBy(), so nextNew counts repeated lessons before they are
        // collapsed.
        val introduced = corpus.forStage(stage).take(session.nextNew).distinctBy { it.id }
        val learner = learner()
        return withContext(Dispatchers.Default) { knowledgeReport(learner, this@StudyViewModel, stage, introduced) }
    }

    // ---- helpers ----

    internal fun needsPlan(state: StudySession): Boolean {
        val lessons = corpus.forStage(state.stage)
        val plan = Plan.decode(state.plan)
        // A stored plan that still has entries is used as it is.
        if (plan.isNotEmpty()) return false
        // Plan again at a course boundary not yet planned for, or once every lesson in the stage
        // is introduced.
        return (Course.atBoundary(lessons, state.nextNew) && state.planAt != state.nextNew) ||
            state.nextNew >= lessons.size
    }

    private suspend fun cardFor(item: Item): MemoryCard? {
        var found: MemoryCard? = null
        for (lesson in corpus.lessons) {
            val fresh = when (item.kind) {
                Item.Kind.Word -> lesson.words.find { it.meaning.id == item.id }?.let { RetrievalTargets.word(it, lesson) }
                Item.Kind.Grammar -> lesson.grammar.find { it.key == item.id }?.let { RetrievalTargets.grammar(it, lesson) }
            }
            // The first lesson in corpus order that holds the item wins.
            if (fresh != null) { found = fresh; break }
        }
        if (found == null) return null
        val stored = dao.card(found.key)
        // The saved card keeps its progress; the built one only supplies the key or a default.
        return stored ?: found
    }

    private fun paused(activity: String, now: Long): Boolean =
        preferences.getLong("paused.$activity", 0) > now
}
