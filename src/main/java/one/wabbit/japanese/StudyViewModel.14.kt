package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

// This part of the class holds the syncing of the current study item: it loads the
// presentation and its history, works out the feedback, compares any dictation or
// spoken answer, and publishes the updated UI state with a compare-and-set retry loop.
// Used here, declared in other parts:
//   val STAGES: List<String> (companion)
//   class Previous
class StudyViewModel(application: Application) : AndroidViewModel(application) {
    internal val dao: ProgressDao = ProgressDb.get(application).progressDao()

    private val mutable = MutableStateFlow(StudyUi())
    private lateinit var dictationContext: Deferred<Dictation.Context>
    @Volatile
    internal var wordings: Wordings = Wordings.from(ankiText)
    lateinit var session: StudySession

    internal var previous: Previous? = null

    companion object {
        fun preferencesName(databaseName: String): String {
            // The default database keeps the fixed name; any other, e.g. "x.sqlite", gives
            // "preferences-x.sqlite".
            if (databaseName == "study.sqlite") {
                return "study-preferences"
            }
            return "preferences-$databaseName"
        }
    }

    private suspend fun syncItem() {
        val presentationId = session.presentationId
        // Without a lesson or a stored presentation, nothing is published and the state is left as
        // it was.
        val lesson = mutable.value.lesson ?: return
        val presentation = dao.presentation(presentationId) ?: return
        val events = dao.events(presentationId)
        val marks = dao.marks(presentationId)
        val feedbackEver = dao.feedbackEver(presentationId)

        // Has the learner asked for help with this card since it was introduced?
        val hasUnsure = feedbackEver.any {
            // An undone request still counts, because "UnknownWordUndone" is matched as
            // "UnknownWord".
            it.kind.removeSuffix("Undone") in setOf("UnknownWord", "UnclearGrammar")
        }

        // The comprehension recorded for this item, if any.
        val comprehension = dao.comprehension(presentationId)

        val log = ItemLog.of(presentation, events, comprehension, hasUnsure)

        val memoryKey = session.memoryKey
        val attempts = dao.attempts(presentationId)
        // Grammar is loaded off the main thread, and only when some attempt other than dictation
        // needs it.
        if (attempts.any { it.kind != "Dictation" }) {
            withContext(Dispatchers.IO) { ensureGrammarLoaded() }
        }
        // The newest dictation is compared, but the first meaning attempt is used below.
        val dictationAttempt = attempts.lastOrNull { it.kind == "Dictation" }
        val dictationResult = dictationAttempt?.let {
            // This suspends until the dictation context is ready, and throws if it was never
            // assigned.
            Dictation.compare(lesson, it.answer, dictationContext.await())
        }
        val meaningAttempt = attempts.firstOrNull { it.kind == "Meaning" }
        val spokenMatch = meaningAttempt?.let {
            SpokenCheck.closest(lesson, wordings.of(lesson.id).orEmpty(), it.answer)
        }
        val aloudAttempt = attempts.lastOrNull { it.kind == "ReadAloud" || it.kind == "Practice" }

        // Marks on this card, shown again when the learner revisits it.
        val unknownStarts = marks.filter { it.kind == "UnknownWord" }
            .mapNotNull { it.wordStart }.toSet()
        val unclearTargets = marks.filter { it.kind == "UnclearGrammar" }
            .mapNotNull { it.target }.toSet()

        val hasPlayed = log.played

        // compareAndSet compares by equality, so a concurrent change makes this rebuild from the
        // fresh state and re-read the card and rating.
        while (true) {
            val current = mutable.value
            // The card's memory state and its most recent rating, when the session tracks one.
            val card = memoryKey?.let { dao.card(it) }
            val latestRating = memoryKey?.let { dao.latestRating(presentationId, it) }?.rating
            val loaded = current.copy(
                log = log,
                markedWords = unknownStarts,
                markedTargets = unclearTargets,
                // Demote the hint only on first introduction, before any help or replay.
                hintDemoted = log.step == Step.Unpack && !hasUnsure && !hasPlayed,
                speech = current.speech
                    ?: spokenMatch?.comparison
                    ?: aloudAttempt
                        ?.takeIf { log.step == Step.Answered || log.step == Step.Explained }
                        ?.let { SpeechDiff.compare(lesson.text, lesson.words, it.answer) },
                memoryCard = card,
                recallOutcome = latestRating,
                dictationResult = dictationResult,
                spokenMatch = spokenMatch,
            )
            // Try again if another update changed state while this item loaded.
            if (mutable.compareAndSet(current, loaded)) return
        }
    }
}
