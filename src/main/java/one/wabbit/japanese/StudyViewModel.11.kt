package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class StudyViewModel(app: Application, val dao: ProgressDao) : AndroidViewModel(app) {
    lateinit var corpus: Corpus

    private var met: Set<String> = emptySet()
    private val skips: MutableMap<String, Int> = mutableMapOf()
    private var readIds: Set<String> = emptySet()
    lateinit var session: StudySession

    // Records the current presentation as finished, updates the sentence return for read tasks and,
    // when the task was skipped or set aside, stores its rest. Returns the rest key and the previous rest.
    suspend fun finish(now: Long, skipped: Boolean, setAside: Boolean = false): Pair<String?, TaskRest?> {
        // A missing presentation changes nothing and yields no key.
        val old = dao.presentation(session.presentationId) ?: return null to null
        val finished = old.copy(finishedAt = now)
        dao.updatePresentation(finished)

        val mastered = corpus.lessons
            .firstOrNull { it.id == old.lessonId }
            ?.words
            ?.map { it.meaning.id }
            .orEmpty()
        met = met + mastered
        readIds = readIds + old.lessonId

        when (old.activity) {
            "Review", "Speak", "Dictation" -> Unit
            "Read" -> {
                val lesson = old.lessonId
                val comprehension = dao.comprehension(old.id)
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
                        // The count rises only when a failed review meets an existing return, so a
                        // first failure stores 0; from 1, one more failed review gives 2 and sets
                        // the flag.
                        val failures = (existing?.failures ?: 0) + if (old.isReview && existing != null) 1 else 0
                        dao.putReturn(
                            SentenceReturn(
                                lesson,
                                old.id,
                                now,
                                null,
                                failures,
                                failures >= 2,
                            ),
                        )
                    }
                }
                // Read tasks return here, so they never store a rest, even when skipped or set
                // aside.
                return null to null
            }
            else -> return null to null
        }

        if (!skipped && !setAside) return null to null
        // Review rests use the session's memory key when present, otherwise the lesson id.
        val restKey = Rests.key(old.activity, if (old.activity == "Review") session.memoryKey ?: old.lessonId else old.lessonId)
        val existing = dao.rest(restKey)
        // Setting aside keeps the prior skip count rather than adding one.
        if (setAside) dao.putRest(TaskRest(restKey, Rests.SET_ASIDE + now, existing?.skips ?: 0))
        else {
            val skips = (existing?.skips ?: 0) + 1
            dao.putRest(TaskRest(restKey, Rests.after(skips, now), skips))
        }
        return restKey to existing
    }
}
