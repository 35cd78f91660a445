package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = DatabaseProvider.instance(application).progressDao()

    /**
     * refresh reads corpus and session without checks, so both must be assigned before its first
     * call, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var corpus: Corpus
    private lateinit var session: StudySession

    /** Meaning ids of the words in the lessons already shown in this presentation. */
    private var met: Set<String> = emptySet()

    /** Ids of the lessons already shown in this presentation. */
    private var readIds: Set<String> = emptySet()
    private var reviewing = false
    private var reviewEnded = false
    private var previous: Previous? = null

    private val mutable = MutableStateFlow(StudyUi())
    val ui: StateFlow<StudyUi> = mutable.asStateFlow()

    private suspend fun refresh(play: Boolean = true) {
        val lesson = corpus.lessons.firstOrNull { it.id == session.currentId }
        val activity = dao.presentation(session.presentationId)?.activity
        // met and readIds are loaded from the store only while met is empty, and after that they
        // are kept in memory. If the shown lessons hold no words, met stays empty and the load
        // repeats on every refresh.
        if (lesson != null && met.isEmpty()) {
            val shown = dao.shownLessons(session.presentationId)
            readIds = shown.toSet()
            met = corpus.lessons.filter { it.id in readIds }.flatMap { it.words }
                .map { it.meaning.id }.toSet()
        }
        while (true) {
            val old = mutable.value
            val inReview = session.currentIsReview
            val presentationId = session.presentationId
            val presentation =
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
            val canUndo = previous != null
            // Indices of the ruby words whose meaning has not come up yet.
            val newRuby = lesson?.let { current ->
                current.words.indices.filter {
                    current.words[it].ruby && current.words[it].meaning.id !in met
                }.toSet()
            } ?: emptySet()
            val groupLessons = lesson?.let { current ->
                corpus.lessons.filter { it.groupId == current.groupId }
            } ?: emptyList()
            // Any other style, or no lesson, gives an empty register.
            val register = when (lesson?.endingStyle) {
                "Polite" -> "polite"
                "Plain" -> "casual"
                else -> ""
            }
            // Per-lesson interaction fields are reset, so a newly shown lesson starts with no
            // question, quiz result or chat tap pending.
            val next = old.copy(
                loading = false,
                empty = null,
                lesson = lesson,
                newRuby = newRuby,
                inReview = inReview,
                presentation = presentation,
                planRemaining = nextNew,
                availableNew = stageSize,
                totalLessons = lessonCount,
                completedTotal = completed,
                lessonStage = stage,
                courseDone = courseDone,
                reviewing = reviewing,
                reviewDone = reviewDone,
                canUndo = canUndo,
                question = null,
                abGiven = false,
                canAdvance = true,
                quizHit = null,
                readTaught = null,
                register = register,
                groupLessons = groupLessons,
                chatTap = false,
                presentationId = presentationId,
            )
            // A failed update means another thread moved the flow. Step again.
            if (mutable.compareAndSet(old, next)) {
                // This runs only after a successful swap, so once per refresh.
                syncItem()
                break
            }
        }
        restoreTake()
        // Autoplay runs only after the state is published, and only when play is true and the step
        // is Listen.
        if (play && mutable.value.step == Step.Listen) autoPlay(force = true)
    }

}
