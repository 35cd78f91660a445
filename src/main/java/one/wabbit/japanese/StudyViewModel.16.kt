package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.room.withTransaction
import kotlinx.coroutines.flow.MutableStateFlow

class StudyViewModel(
    application: Application, private val db: ProgressDatabase
) : AndroidViewModel(application) {
    private val dao = db.progress()
    private val mutable = MutableStateFlow(StudyUi(loading = true))
    lateinit var session: StudySession

    /** Reveals the answer for the current step and refreshes the item. */
    fun reveal() = action {
        val pid = session.presentationId
        val now = System.currentTimeMillis()
        // Only Unpack and Recall reveal; any other step writes nothing and skips the refresh.
        when (mutable.value.step) {
            // Revealing before any recall attempt is NONE-strength evidence rated WITHDRAW, while
            // a failed recall is STRONG and rated FORGOT.
            Step.Unpack -> db.withTransaction {
                dao.log(ProgressEvent(0, pid, "RevealedAtHand", null, now))
                dao.revealAtHand(pid, now)
                session.explainOnReveal(pid)
                record(
                    EvidenceKind.REVEALED_BEFORE_RECALL, pid, "RevealedAtHand",
                    EvidenceStrength.NONE, now,
                    rating = Rating.WITHDRAW
                )
                session.recordCoverage(pid, "revealed-before-recall", EvidenceStrength.NONE, now)
            }
            Step.Recall -> db.withTransaction {
                dao.log(ProgressEvent(0, pid, "ActiveRecallFailed", null, now))
                dao.feedback(Feedback(0, pid, "ActiveRecallFailed", null, now, null, null))
                record(
                    EvidenceKind.ACTIVE_FAILURE, pid, "ActiveRecallFailed",
                    EvidenceStrength.STRONG, now,
                    rating = Rating.FORGOT
                )
                session.ratingsByPresentation[pid] = Rating.FORGOT
            }
            else -> return@action
        }
        // Runs after the transaction commits, so the refreshed item sees all its writes.
        syncItem()
        enter()
    }

    /** User explicitly marks an answered sentence as not understood. */
    fun didNotUnderstand(word: Word? = null) = action {
        // Ignored until the sentence is answered, and while recording.
        if (mutable.value.step != Step.Answered || mutable.value.recording) return@action
        val pid = session.presentationId
        val now = System.currentTimeMillis()
        // The block's last value, from recordExplicitFailure, is the id Undo passes to restore; if
        // it is null, restore only logs the undo.
        val undo = db.withTransaction {
            dao.log(ProgressEvent(0, pid, "DidNotUnderstand", null, now, word?.start))
            dao.feedback(Feedback(0, pid, "PassiveFailure", null, now, word?.start, null))
            record(
                EvidenceKind.PASSIVE_UNKNOWN, pid, "DidNotUnderstand",
                EvidenceStrength.NONE, now,
                wordStart = word?.start
            )
            session.recordExplicitFailure(pid, word?.start, now)
        }
        syncItem()
        val message = word?.let { "Marked ${it.surface}. This sentence will come back." }
            ?: "Changed to not understood. This sentence will come back."
        notice(message, "Undo", pid) { restore(pid, undo) }
        enter()
    }

    /** Undoes a not-understood mark while the same sentence is still explained. */
    private fun restore(pid: Long, undo: Long?) = action {
        // Undo does nothing once another sentence is shown or the step has left Explained.
        if (session.presentationId != pid || mutable.value.step != Step.Explained) return@action
        val now = System.currentTimeMillis()
        db.withTransaction {
            dao.log(ProgressEvent(0, pid, "MistakeUndone", null, now))
            undo?.let { dao.undoFeedback(it, now) }
        }
        syncItem()
    }

    /** Marks the word as unknown, or clears the existing unknown-word marks for it. */
    fun toggleUnknownWord(word: Word) = action {
        val step = mutable.value.step
        if (step != Step.Unpack && step != Step.Explained) return@action
        val pid = session.presentationId
        val now = System.currentTimeMillis()
        // Every mark on this word start is undone, so duplicates clear together; with none, one
        // mark is added.
        val existing = dao.marks(pid).filter { it.kind == "UnknownWord" && it.wordStart == word.start }
        if (existing.isEmpty()) {
            dao.feedback(Feedback(0, pid, "UnknownWord", word.start, now, null, null))
        } else {
            existing.forEach { dao.undoFeedback(it.id, now) }
        }
        syncItem()
    }

}
