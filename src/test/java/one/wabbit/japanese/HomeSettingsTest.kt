/*
 * Drives MainActivity under Robolectric through Compose test tags. start launches it, and loaded
 * polls the model's ui until loading ends, then settles a little longer. act runs a model action
 * on the UI thread and settles; study uses it to answer each step by its Step until the position
 * passes the wanted count. restart closes the scenario and launches it again, so the assertions
 * that follow see only what was persisted: the due count, the edition and the prefs.
 */
package one.wabbit.japanese

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app from its start on the shipped content: Home, the edition switch and Settings. */
@RunWith(RobolectricTestRunner::class)
class HomeSettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        loaded()
    }

    /** Waits for the model to load its corpus, and then for Home's due count. */
    private fun loaded() {
        rule.waitForIdle()
        // At most 100 polls of about 50 ms each, so roughly 5 s; on timeout it gives up quietly
        // and the later assertions fail instead.
        repeat(100) { if (model().ui.value.loading) settle(1) }
        // Ten more rounds, about 500 ms, give Home time to compute its due count after loading
        // ends.
        settle(10)
    }

    /**
     * The sleep lets background work run in real time; waitForIdle then lets Compose apply the
     * result.
     */
    private fun settle(times: Int) = repeat(times) { Thread.sleep(50); rule.waitForIdle() }

    /** Closes the activity, so its model and database go, and starts it again. */
    private fun restart() { scenario.close(); start() }

    private fun model(): StudyViewModel = scenario.model()

    private fun act(action: StudyViewModel.() -> Unit) {
        val model = model()
        // The action runs with the model as receiver on the UI thread, and six rounds, about 300
        // ms, let its effects appear.
        rule.runOnUiThread { model.action() }
        settle(6)
    }

    /**
     * Scrolling first is needed because the tagged node may sit off screen in a scrolling column.
     */
    private fun tap(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()

    /** Studies the first [lessons] lessons, answering each as not understood. */
    private fun study(lessons: Int) {
        tap("continue-study")
        // 40 caps the number of actions rather than lessons, since each lesson takes several
        // steps.
        repeat(40) {
            // Positions count from 1: after study(1) the test below sees 2, so a position above
            // lessons means all were studied.
            if (model().ui.value.position > lessons) return
            act { when (ui.value.step) {
                // Steps not listed fall to next(), so any new step still advances the loop.
                Step.Read -> answer(false)
                Step.Unpack -> reveal()
                Step.Offer -> skipFluency()
                Step.Listen, Step.Prompt, Step.Recall -> skip()
                else -> next()
            } }
        }
    }

    @Test
    fun homeShowsTheEditionTheStageAndTheDueCount() {
        start()
        rule.onNodeWithText(Edition.Japanese.label).assertExists()
        rule.onNodeWithTag("home-stage").assertTextContains("Whole course · 1 of ", substring = true)
        rule.onNodeWithTag("review-only").assertDoesNotExist()
        study(4)
        // Three months pass: what was studied comes due.
        scenario.days(90)
        restart()
        val due = model().ui.value.dueTargets
        assertTrue(due > 0)
        rule.onNodeWithTag("review-only").assertTextContains("Review only · $due due")
        // After four lessons, Home shows the fifth as the current one.
        rule.onNodeWithTag("home-stage").assertTextContains("Whole course · 5 of ", substring = true)
    }

    @Test
    fun switchingTheEditionLoadsTheOtherCorpusAndIsRemembered() {
        start()
        tap("home-edition-vi")
        loaded()
        assertEquals(Edition.Vietnamese, model().edition)
        assertEquals("vi", model().corpusOrNull()!!.lessons.first().language)
        rule.onNodeWithText(Edition.Vietnamese.label).assertExists()
        restart()
        rule.onNodeWithTag("home-edition-vi").assertIsSelected()
        // Settings switches back and returns to Home.
        tap("home-settings")
        tap("edition-ja")
        loaded()
        rule.onNodeWithTag("home-edition-ja").assertIsSelected()
        restart()
        assertEquals(Edition.Japanese, model().edition)
    }

    @Test
    fun settingsChangeTheStudyPrefsAndSurviveARestart() {
        start()
        val before = model().ui.value.prefs
        tap("home-settings")
        // Each switch is tapped once, so the expected prefs flip exactly these seven booleans.
        listOf("speak", "check", "listening", "read-throughs", "furigana-first", "autoplay", "mirrored")
            .forEach { tap("switch-$it") }
        rule.onNodeWithText("0.75×").performScrollTo().performClick()
        tap("style-romaji")
        rule.onNodeWithContentDescription("Sentence size 40").performScrollTo().performClick()
        val expected = before.copy(
            speakStep = !before.speakStep, checkSpeech = !before.checkSpeech, listening = !before.listening,
            readThroughs = !before.readThroughs, furiganaFirst = !before.furiganaFirst,
            autoPlay = !before.autoPlay, mirrored = !before.mirrored,
            speed = 0.75f, readingStyle = ReadingAid.Romaji, sentenceSize = 40,
        )
        // Checked before and after the restart, so the prefs must both update in the model and
        // persist.
        assertEquals(expected, model().ui.value.prefs)
        restart()
        assertEquals(expected, model().ui.value.prefs)
    }

    @Test
    fun restartStageAsksBeforeItActs() {
        start()
        study(1)
        assertEquals(2, model().ui.value.position)
        restart()
        tap("home-settings")
        // The first tap only asks; after Cancel the position must still be 2.
        tap("restart-stage")
        rule.onNodeWithText("Restart from the beginning?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(2, model().ui.value.position)
        tap("restart-stage")
        // Confirming resets the position to 1; settle(10) waits for the model to apply it.
        rule.onNodeWithTag("confirm-restart").performClick()
        settle(10)
        assertEquals(1, model().ui.value.position)
    }
}
