/*
 * Round-trips each kind of study record through the ProgressDatabase DAO on a Robolectric-backed
 * SQLite file, checking that every query reads back what the matching write stored. One test walks
 * a single session through presentations, feedback and its undo, events, attempts, memory cards
 * and reviews, sentence returns and a task rest. Later assertions depend on earlier writes, most
 * of all the presentation id pid that feedback, events, attempts and reviews point to, so the
 * steps must stay in this order.
 */
package one.wabbit.japanese

import androidx.room.withTransaction
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgressDatabaseTest {
    @Test
    fun studyCallsKeepWhatTheyStore() = runBlocking {
        val db = ProgressDatabase.open(ApplicationProvider.getApplicationContext(), "test.sqlite")
        val dao = db.progress()
        dao.putSession(StudySession(id = "s", release = "r1", plan = "p"))
        assertEquals("p", dao.session()?.plan)
        val pid = dao.show(Presentation(sessionId = "s", release = "r1", lessonId = "a", position = 0, shownAt = 5))
        dao.show(Presentation(sessionId = "s", release = "r1", lessonId = "b", position = 1, shownAt = 6, undone = true))
        // Presentations sit at positions 0 and 1, so the next free position is 2; the undone one
        // at 1 still takes its slot.
        assertEquals(2, dao.nextPresentationPosition("s"))
        // Only lesson a comes back, with its shownAt of 5; b was stored with undone = true and is
        // left out.
        assertEquals(listOf(LessonTime("a", 5)), dao.lastShown())
        val understood = dao.feedback(Feedback(presentationId = pid, kind = "Understood", createdAt = 7))
        dao.feedback(Feedback(presentationId = pid, kind = "UnknownWord", wordStart = 2, createdAt = 8))
        assertEquals(listOf("a"), dao.understoodLessons())
        // Undoing the Understood feedback at time 9 clears the comprehension answer and relabels
        // the entry UnderstoodUndone in the full history, while the UnknownWord mark at word start
        // 2 stays.
        dao.undoFeedback(understood, 9)
        assertNull(dao.comprehension(pid))
        assertEquals(listOf(2), dao.marks(pid).map { it.wordStart })
        assertEquals(listOf("UnderstoodUndone", "UnknownWord"), dao.feedbackEver(pid).map { it.kind })
        dao.event(StudyEvent(presentationId = pid, kind = "Play", at = 10, detail = "x"))
        dao.event(StudyEvent(presentationId = pid, kind = "Explain", at = 11))
        assertEquals(listOf("Play", "Explain"), dao.events(pid).map { it.kind })
        // Of the two events, only the Play one, which carries detail x, comes back here.
        assertEquals(listOf("x"), dao.evidenceEvents().map { it.detail })
        dao.attempt(Attempt(presentationId = pid, kind = Attempt.SPEECH, at = 12, answer = "", result = "1 0"))
        assertEquals("1 0", dao.attempts(pid).single().result)
        dao.card(MemoryCard("w:1", "Word", "l", "m", "a", "a"))
        dao.memoryReview(MemoryReview(cardKey = "w:1", presentationId = pid, rating = 3, at = 13, beforeJson = "{}", afterJson = "{}"))
        // Rekeying moves the review from card w:1 to w:2, so its rating of 3 is then found under
        // the new key.
        dao.rekeyReviews("w:1", "w:2")
        assertEquals(3, dao.latestRating(pid, "w:2")?.rating)
        dao.putReturn(SentenceReturn("a", pid, 5, dueAt = 99))
        assertEquals(99L, dao.returns().single().dueAt)
        // putRest runs inside Room's withTransaction, and its skips value of 2 is read back
        // outside it.
        db.withTransaction { dao.putRest(TaskRest("k", 1, 2)) }
        assertEquals(2, dao.rest("k")?.skips)
        db.close()
    }
}
