package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var corpus: Corpus

    lateinit var session: StudySession

    private val mutable = MutableStateFlow(StudyUi())

    private val dao = ProgressDao.get(application)

    /** Items by card key. */
    private lateinit var cardItems: Map<String, Item>

    @Volatile
    private var wordings = Wordings()

    /**
     * Builds the study plan: it gathers due returns, recall choices, dictation and speaking
     * candidates, and hands the weighted entries to the course.
     */
    private suspend fun makePlan(model: LearnerModel, state: StudySession, scene: String?, now: Long): List<PlanEntry> {
        val lessons = corpus.lessons.associateBy { it.id }
        val introduced = corpus.forStage(state.stage)
        val inStage = introduced.map { it.id }.toHashSet()
        // Duplicates are dropped after taking nextNew, so fewer than nextNew lessons can remain.
        val today = introduced.take(state.nextNew).distinctBy { it.id }
        val sceneIds = scene?.let { g -> introduced.filter { it.groupId == g }.map { it.id }.toHashSet() } ?: emptySet<String>()
        val rows = dao.returns().map { row ->
            val lesson = lessons[row.lessonId]
            val lessonItems = if (lesson != null) items(lesson) else emptyList()
            val reconciled = when {
                // Parked, but now ready enough: schedule its return and unpark it.
                row.parked && model.readiness(lessonItems) >= 0.5 ->
                    row.copy(dueAt = maxOf(now, row.readAt + model.returnDelay(lessonItems, row.failures)), parked = false)
                // Not yet scheduled: give it a due time.
                row.dueAt == null && !row.parked ->
                    row.copy(dueAt = row.readAt + model.returnDelay(lessonItems, row.failures))
                else -> row
            }
            // Only changed rows are written back, so an unchanged row costs no store write.
            if (reconciled != row) dao.putReturn(reconciled)
            reconciled
        }
        val returnedIds = rows.filter {
            // A missing due time sorts as never due, so only scheduled, unparked rows of the
            // current stage return.
            !it.parked && it.lessonId in inStage && (it.dueAt ?: Long.MAX_VALUE) <= now
        }.sortedBy { it.dueAt }.map { it.lessonId }
        // Every stored return counts here, parked or not and of any stage.
        val due = rows.map { it.lessonId }.toHashSet()
        val rests = dao.rests().filter { it.until > now }.map { it.key }.toHashSet()
        val lessonKcs = today.map { SentenceKcs(it.id, items(it)) }
        // A "Review:" rest key holds a card key after the first colon; keys with no matching item
        // are skipped.
        val pausedSkills = rests.filter { it.startsWith("Review:") }.mapNotNull { cardItems[it.substringAfter(':')] }.toSet()
        val recalled = withContext(Dispatchers.Default) {
            RetrievalTargets.plan(model, dao, state, pausedSkills, lessonKcs)
        }.filter { it.score >= 0.003 }.take(12)
        // Within a scene, anything shown in the last hour counts as recent; otherwise in the last day.
        val recent = if (scene != null) now - 60 * 60_000L else now - 86_400_000L
        val choices = recalled.mapNotNull { candidate ->
            val card = cardFor(candidate.estimate.kc.item)
            if (card == null || card.lastReview > recent) {
                null
            } else {
                val targets = today.filter { RetrievalTargets.matches(card, it) }
                val lastGroup = lessons[card.lastLesson]?.groupId
                // Other groups first, then the rest of the last group, the last lesson at the end.
                val ordered = targets.filter { it.groupId != lastGroup } +
                    targets.filter { it.groupId == lastGroup && it.id != card.lastLesson } +
                    targets.filter { it.id == card.lastLesson }
                // Rotate by the review count so each review starts somewhere else.
                val shift = if (ordered.isEmpty()) 0 else card.reviews % ordered.size
                RecallChoice(card.key, (ordered.drop(shift) + ordered.take(shift)).map { it.id })
            }
        }
        val prefs = mutable.value.prefs
        val queued = mutableListOf<Pair<Double, PlanEntry>>()
        val shownAt = dao.lastShown().associate { it.lessonId to it.at }
        // Outside a scene, what was shown recently is left out.
        fun fresh(id: String) = scene != null || (shownAt[id] ?: 0L) < recent
        if (prefs.listening && !paused("Dictation", now)) {
            withContext(Dispatchers.Default) {
                one.wabbit.japanese.engine.Dictation.plan(model, lessonKcs)
            }.forEach { r ->
                if (r.score > 0 && Rests.key("Dictation", r.id) !in rests && fresh(r.id)) {
                    // A sentence not shown for over a day weighs more.
                    val wobbling = now - (shownAt[r.id] ?: 0L) > 86_400_000L
                    queued += (if (wobbling) r.score * 1.5 else r.score) to PlanEntry("Dictation", r.id)
                }
            }
        }
        // Speaking: only sentences already understood and with a suitable wording.
        if (speakingTasks(now)) {
            val heard = dao.understoodLessons().toSet()
            val speakable = lessonKcs.filter { it.id in heard && wordings.suitable(it.id) }
            withContext(Dispatchers.Default) {
                Speaking.plan(model, speakable)
            }.forEach { r ->
                if (r.score > 0 && Rests.key("Speak", r.id) !in rests && fresh(r.id)) {
                    queued += r.score to PlanEntry("Speak", r.id)
                }
            }
        }
        val also = if (prefs.readThroughs) scene else null
        // Only the first introduced lesson of the scene is featured, and only with read-throughs
        // on.
        val feature = also?.let { g -> introduced.firstOrNull { it.groupId == g }?.id }
        return Course.plan(
            returnedIds, choices, queued.sortedByDescending { it.first }.map { it.second },
            sceneIds, due, feature,
        )
    }
}
