package one.wabbit.japanese

import androidx.lifecycle.AndroidViewModel
import android.app.Application

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private val db = AppDatabase.get(application)
    private val dao: ProgressDao = db.progressDao()
    private lateinit var corpus: Corpus

    private lateinit var cardItems: Map<String, Item>
    private var reviewing = false
    private var reviewEnded = false

    /// Chooses the next action. When no plan is left and the learner sits at a group boundary or past
    /// the last lesson, a new plan is made and its position recorded. The plan is then followed: resume a
    /// planned presentation, or start the next allowed planned activity. With the plan used up, a running
    /// review ends, or reading resumes at the next new lesson.
    suspend fun choose(state: StudySession, model: LearnerModel?, now: Long): StudySession {
        val lessons = corpus.forStage(state.stage)
        var plan: List<PlanEntry> = Plan.decode(state.plan)
        var s = state
        if (plan.isEmpty() && model != null) {
            // planAt records where a plan was last made, so a plan is made only once per group
            // boundary; the finished group is the one holding the lesson just before nextNew.
            val boundaryRepair = Course.atBoundary(lessons, s.nextNew) && s.planAt != s.nextNew
            if (boundaryRepair || s.nextNew >= lessons.size) {
                plan = makePlan(model, s, if (boundaryRepair) lessons[s.nextNew - 1].groupId else null, now)
                s = s.copy(planAt = s.nextNew)
            }
        }
        val byId = corpus.lessons.associateBy { it.id }

        var lesson: Lesson? = null
        var card: MemoryCard? = null
        var chosen: PlanEntry? = null
        // Each entry is removed as it is tried, so entries skipped below are dropped from the
        // saved plan rather than retried.
        while (plan.isNotEmpty()) {
            val entry = plan.first()
            plan = plan.drop(1)
            val ll = byId[entry.lessonId] ?: continue
            if (entry.activity == "Resume") {
                // A resume entry's card holds the presentation id, then '|' and the review card key.
                val cardId = entry.card?.substringBefore('|')?.toLongOrNull() ?: continue
                val p = dao.presentation(cardId)?.takeIf { !it.undone } ?: continue
                // Clearing endedAt reopens the stored presentation instead of starting a new one.
                dao.updatePresentation(p.copy(endedAt = null))
                val resume = s.copy(
                    lessonId = ll.id, isReview = p.isReview, presentationId = cardId,
                    reviewCardKey = entry.card?.substringAfter('|')?.ifEmpty { null },
                    plan = Plan.encode(plan),
                )
                dao.putSession(resume)
                if (reviewing) {
                    reviewing = false
                    reviewEnded = true
                }
                return resume
            }
            if (!allowed(entry.activity, now)) continue
            // A stored card row wins; otherwise a card is built from the matching item.
            val c = entry.card?.let { keySucceeded -> dao.card(keySucceeded) ?: cardItems[keySucceeded]?.let { cardFor(it) } }
            // Only a Review needs a card; other activities may go ahead without one.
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
                dao.card(card)
            }
            val success = chosen.activity
            val id = start(s, ll, success, true, now)
            val next = s.copy(
                lessonId = ll.id, isReview = true, presentationId = id,
                reviewCardKey = card?.key, plan = Plan.encode(plan),
            )
            dao.putSession(next)
            return next
        }

        val closedEmptyPlan = s.copy(plan = "")
        // Ending a running review takes priority, so reading the next new lesson waits for the
        // following call.
        if (reviewing) {
            reviewing = false
            reviewEnded = true
            val ended = closedEmptyPlan.copy(lessonId = null, reviewCardKey = null)
            dao.putSession(ended)
            return ended
        }
        // Reading advances nextNew by one; once past the last lesson the session ends with no
        // lesson.
        if (closedEmptyPlan.nextNew < lessons.size) {
            val ll = lessons[closedEmptyPlan.nextNew]
            val id = start(closedEmptyPlan, ll, "Read", false, now)
            val reading = closedEmptyPlan.copy(
                nextNew = closedEmptyPlan.nextNew + 1, lessonId = ll.id, isReview = false,
                presentationId = id, reviewCardKey = null,
            )
            dao.putSession(reading)
            return reading
        } else {
            val done = closedEmptyPlan.copy(lessonId = null, reviewCardKey = null)
            dao.putSession(done)
            return done
        }
    }

}
