package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.room.withTransaction
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private val db = ProgressDatabase.get(application)
    private val dao = db.progressDao()

    private lateinit var dictationContext: Deferred<Dictation.Context>

    private lateinit var session: StudySession

    private val mutable = MutableStateFlow(StudyUi())

    private suspend fun applyRating(
        pid: Long,
        card: MemoryCard,
        rating: Int,
        lessonId: String?,
        at: Long,
    ) {
        // Never record a review earlier than the card's last one.
        val t = at.coerceAtLeast(card.lastReview)
        val updated = MemoryScheduler.rate(card, rating, t, lessonId)
        dao.card(updated)
        // The before and after snapshots are what let replaceRating roll this review back later.
        dao.memoryReview(
            MemoryReview(
                cardKey = card.key,
                sessionId = pid,
                rating = rating,
                at = t,
                beforeJson = toJson(card),
                afterJson = toJson(updated),
            )
        )
    }

    internal suspend fun replaceRating(
        pid: Long,
        key: String,
        rating: Int,
        lessonId: String?,
        fresh: MemoryCard?,
    ) {
        val prev = dao.latestRating(pid, key)
        // A repeated identical rating is a no-op, so it adds no review row.
        if (prev != null && prev.rating == rating) return
        // With no stored card the supplied fresh card is rated; with neither, nothing happens.
        var card = dao.card(key) ?: fresh ?: return
        // If the card still reflects the previous rating, roll it back before rating again.
        if (prev != null && toJson(card) == prev.afterJson) {
            // Start again from the pre-review snapshot, so the new rating replaces the old one
            // instead of stacking on it.
            card = memoryCardFromJson(prev.beforeJson)
            dao.updateRating(prev.copy(undone = true))
        }
        applyRating(pid, card, rating, lessonId, System.currentTimeMillis())
    }

    fun checkDictation(typed: String) = action {
        val lesson = requireNotNull(mutable.value.lesson)
        // Answers outside the Listen step are ignored.
        if (mutable.value.step != Step.Listen) return@action
        val sid = session.presentationId
        val at = System.currentTimeMillis()
        if (typed.isBlank()) {
            db.withTransaction { blankDictation(sid, at) }
        } else {
            val graded = Dictation.compare(lesson, typed, dictationContext.await())
            // An unusable answer only shows a keyboard notice; nothing is recorded.
            if (!graded.usable) {
                notice(
                    if (lesson.language == "vi")
                        "Switch to a Vietnamese keyboard with tone marks, then check again."
                    else
                        "Switch to a Japanese keyboard (kana or kanji), then check again."
                )
                return@action
            }
            // One pair per lesson word, in order; a word the grader did not match counts as not
            // heard, with nothing written.
            val words = lesson.words.indices.map { i ->
                graded.words.firstOrNull { it.index == i }
                    ?.let { it.heard to it.written } ?: (false to null)
            }
            db.withTransaction { dictationAnswer(sid, at, typed, words) }
        }
        syncItem()
    }

    fun showJapanese() = action {
        if (mutable.value.step != Step.Prompt) return@action
        val sid = session.presentationId
        val at = System.currentTimeMillis()
        db.withTransaction { promptAnswer(sid, at) }
        syncItem()
        autoPlay(force = true)
    }

    fun anotherWay() {
        val s = mutable.value
        // Another way can be asked only once, and not after giving up.
        if (s.step != Step.Spoken || s.log.anotherWay || s.log.gaveUp) return
        val spoken = s.spoken
        if (spoken == null || spoken.full || spoken.flagged != null) return
        event("AnotherWay", anchor = true) { it.copy(anotherWay = true) }
    }

}
