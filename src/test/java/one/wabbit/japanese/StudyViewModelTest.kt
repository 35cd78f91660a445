/*
 * Drives StudyViewModel directly, built as MainActivity builds it on the shipped Japanese corpus,
 * and checks both its ui state and what it writes through its dao. Each model uses t.sqlite unless
 * told otherwise and is settled by idling the main looper until it is neither busy nor loading.
 * act runs one call and settles again, so chained acts run strictly in order. stored seeds a
 * session on the first lesson before any model is made, which makes the next model open on that
 * item. Several tests build a second model on the same database to show that state and settings
 * carry over.
 */
package one.wabbit.japanese

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The study jobs through StudyViewModel as MainActivity builds it, on the shipped Japanese corpus. */
@RunWith(RobolectricTestRunner::class)
class StudyViewModelTest {
    private val app: JapaneseApplication = ApplicationProvider.getApplicationContext()
    /**
     * Loaded lazily and blocking, once per test instance, to supply expected lesson ids and the
     * release.
     */
    private val corpus by lazy { runBlocking { app.corpora.load(Edition.Japanese) } }

    /**
     * Every model is settled before it is returned, so tests start from a loaded, idle state.
     */
    private fun model(database: String = "t.sqlite") =
        StudyViewModel(app, database, Edition.Japanese, app.corpora).also { settle(it) }

    /** Runs the main looper until the model is idle and has loaded. */
    private fun settle(model: StudyViewModel) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val ui = model.ui.value
            if (!ui.busy && !ui.loading) return
            check(System.currentTimeMillis() < end) { "still busy: $ui" }
            Thread.sleep(5)
        }
    }

    /**
     * An extension, so calls chain as model.act { … }.act { … }, each settled before the next
     * begins.
     */
    private fun StudyViewModel.act(job: StudyViewModel.() -> Unit) = apply { job(); settle(this) }

    /** Leaves a saved session on [activity] of the first lesson, as an earlier run would. */
    private fun stored(activity: String, card: MemoryCard? = null): Long = runBlocking {
        // Uses t.sqlite, the default of model(), so a model built afterwards resumes this session.
        val dao = ProgressDatabase.open(app, "t.sqlite").progress()
        val lesson = corpus.lessons.first()
        card?.let { dao.card(it) }
        // The returned id lets tests query what the model later writes against this presentation.
        val pid = dao.show(Presentation(sessionId = "s", release = corpus.release, lessonId = lesson.id, position = 0, shownAt = 1, isReview = true, activity = activity))
        dao.putSession(StudySession(id = "s", release = corpus.release, currentId = lesson.id, currentIsReview = true, presentationId = pid, memoryKey = card?.key))
        pid
    }

    @Test
    fun continueStudyPresentsTheFirstItemAndSurvivesANewModel() {
        val model = model().act { continueStudy() }
        val first = corpus.forStage("All").first()
        assertEquals(first.id, model.ui.value.lesson?.id)
        assertEquals(Step.Read, model.ui.value.step)
        // A second model on the same database resumes the same lesson and presentation rather than
        // starting a new one.
        val again = model()
        assertEquals(first.id, again.ui.value.lesson?.id)
        assertEquals(model.session.presentationId, again.session.presentationId)
    }

    @Test
    fun understoodSentencesReachTheKnowledgeReport() = runBlocking {
        val model = model()
        val first = model.ui.value.lesson!!
        model.act { answer(true) }.act { next() }
        val report = model.knowledge()!!
        // After one understood sentence, the Reading skill's observation count equals the number
        // of distinct meaning ids among that sentence's words.
        assertEquals(first.words.map { it.meaning.id }.distinct().size, report.skills.first { it.skill == Skill.Reading }.observations)
        assertEquals(first.words.map { it.meaning.id }.toSet(), report.words.map { it.kc.item.id }.toSet())
    }

    @Test
    fun aMarkedWordIsTheWeakestInTheKnowledgeReport() = runBlocking {
        val model = model()
        val word = model.ui.value.lesson!!.words.first()
        // Marking the first word unknown before revealing leaves its knowNow under 0.5 and the
        // lowest of all words.
        model.act { answer(false) }.act { toggleUnknownWord(word) }.act { reveal() }.act { next() }
        val words = model.knowledge()!!.words
        val marked = words.first { it.kc.item.id == word.meaning.id }
        assertTrue(marked.knowNow < 0.5)
        assertEquals(marked, words.minBy { it.knowNow })
    }

    @Test
    fun answerRevealNextAndUndoChangeStateAndStore() = runBlocking {
        val model = model()
        val pid = model.session.presentationId
        val lesson = model.ui.value.lesson!!
        model.act { answer(false) }
        assertEquals(Step.Unpack, model.ui.value.step)
        assertEquals("NotUnderstood", model.dao.comprehension(pid)?.kind)
        model.act { reveal() }
        assertEquals(Step.Explained, model.ui.value.step)
        model.act { next() }
        // next opens a new presentation and stores a sentence return for the not-understood
        // lesson; undo restores the old presentation and step and drops that return.
        assertNotEquals(pid, model.session.presentationId)
        assertTrue(model.ui.value.canUndo)
        assertEquals(pid, model.dao.sentenceReturn(lesson.id)?.presentationId)
        model.act { undo() }
        assertEquals(pid, model.session.presentationId)
        assertEquals(Step.Explained, model.ui.value.step)
        assertNull(model.dao.sentenceReturn(lesson.id))
    }

    @Test
    fun aRecalledCardIsRevealedAndRated() = runBlocking {
        val lesson = corpus.lessons.first()
        val card = RetrievalTargets.word(lesson.words.first(), lesson)
        val pid = stored("Review", card)
        val model = model()
        // A stored Review session with a card opens on Recall; reveal leads to Rate, and rating 3
        // logs a review and counts one on the card.
        assertEquals(Step.Recall, model.ui.value.step)
        model.act { reveal() }
        assertEquals(Step.Rate, model.ui.value.step)
        model.act { rate(3) }
        assertEquals(3, model.dao.latestRating(pid, card.key)?.rating)
        assertEquals(1, model.dao.card(card.key)?.reviews)
        assertNotEquals(pid, model.session.presentationId)
    }

    @Test
    fun reviewOnlyTakesWhatIsDue() = runBlocking {
        val model = model().act { reviewOnly() }
        // With nothing due, the first call only posts a notice; storing a return for the current
        // lesson, due at time 1, makes the second call review it under a Resume plan.
        assertEquals("Nothing is due yet.", withTimeout(5_000) { model.notices.first() }.text)
        val first = model.ui.value.lesson!!
        model.dao.putReturn(SentenceReturn(first.id, model.session.presentationId, 1, 1))
        model.act { reviewOnly() }
        assertTrue(model.ui.value.reviewing && model.ui.value.review)
        assertEquals(first.id, model.ui.value.lesson?.id)
        assertEquals("Resume", Plan.decode(model.session.plan).first().activity)
    }

    @Test
    fun chooseAndRestartAStage() {
        // One understood sentence moves nextNew from 1 to 2, and restartStage sets it back to 1 on
        // the stage's first lesson.
        val stage = StudyViewModel.STAGES[1]
        val model = model().act { chooseStage(stage) }
        assertEquals(stage, model.session.stage)
        assertEquals(corpus.forStage(stage).first().id, model.ui.value.lesson?.id)
        model.act { answer(true) }.act { next() }
        assertEquals(2, model.session.nextNew)
        model.act { restartStage() }
        assertEquals(1, model.session.nextNew)
        assertEquals(corpus.forStage(stage).first().id, model.ui.value.lesson?.id)
    }

    @Test
    fun aDictationAnswerIsChecked() = runBlocking {
        val pid = stored("Dictation")
        val model = model()
        assertEquals(Step.Listen, model.ui.value.step)
        // Typing the first lesson's text moves Listen to Result and stores one Dictation attempt
        // against the seeded presentation.
        model.act { checkDictation(corpus.lessons.first().text) }
        assertEquals(Step.Result, model.ui.value.step)
        assertEquals("Dictation", model.dao.attempts(pid).single().kind)
        assertTrue(model.ui.value.dictation!!.usable)
    }

    @Test
    fun aSettingStaysForANewModelOfTheSameEdition() {
        // Settings written by one model are read by a fresh model of the same edition.
        model().act { setAutoPlay(true); setListening(false) }
        val prefs = model().ui.value.prefs
        assertTrue(prefs.autoPlay)
        assertEquals(false, prefs.listening)
    }

    @Test
    fun exportWritesTheReportsToTheDocument() {
        val file = File(app.filesDir, "reports.json")
        // Exports to a file URI under filesDir; the text must name the corrections format and
        // carry the report's detail.
        model().act { report("Audio", "too quiet") }.act { exportReports(Uri.fromFile(file)) }
        val text = file.readText()
        assertTrue(text, "japanese-journey-corrections-v1" in text && "too quiet" in text)
    }
}
