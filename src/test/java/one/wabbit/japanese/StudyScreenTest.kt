/*
 * Drives the Compose study screen inside MainActivity under Robolectric, tapping tagged nodes as a
 * learner would and checking what each step shows: answering and undo, marking words and
 * reporting, read-through and dictation, recording a take, pausing dictations and rating a
 * recalled card. A RuleChain runs a seeding rule around the activity rule, so a test whose name
 * starts with review finds a stored session before the activity and its StudyViewModel start.
 * Every tap waits for its node, clicks, then settles by idling the main looper and Compose until
 * the model is neither loading, busy nor recognizing. Both waits fail after a timeout, naming what
 * they waited for.
 */
package one.wabbit.japanese

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The study screen as MainActivity shows it, on the shipped Japanese course. */
@RunWith(RobolectricTestRunner::class)
class StudyScreenTest {
    /**
     * Not annotated as a rule itself; it takes effect only through the chain below, which lets the
     * seed run first.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    /** The review case starts on a stored recall of the first lesson's first word, as an earlier run leaves it. */
    private val seed = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                // Only tests named review… get the seeded session; it goes into the edition's own
                // database so the activity's model reads it.
                if (description.methodName.startsWith("review")) runBlocking {
                    val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<JapaneseApplication>()
                    val corpus = app.corpora.load(Edition.Japanese)
                    val lesson = corpus.lessons.first()
                    val card = RetrievalTargets.word(lesson.words.first(), lesson)
                    val dao = ProgressDatabase.open(app, Edition.Japanese.database).progress()
                    dao.card(card)
                    // The presentation is stored before the session so its id can become
                    // presentationId, with the card's key as memoryKey.
                    val pid = dao.show(Presentation(sessionId = "s", release = corpus.release, lessonId = lesson.id, position = 0, shownAt = 1, isReview = true, activity = "Review"))
                    dao.putSession(StudySession(id = "s", release = corpus.release, currentId = lesson.id, currentIsReview = true, presentationId = pid, memoryKey = card.key))
                }
                base.evaluate()
            }
        }
    }

    /**
     * outerRule makes seed wrap the compose rule, so seeding finishes before MainActivity is
     * created.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(seed).around(rule)

    /**
     * A getter, so each read fetches the StudyViewModel kept under key ja in the activity's
     * ViewModelStore.
     */
    private val model get() = ViewModelProvider(rule.activity)["ja", StudyViewModel::class.java]

    /** Runs the main looper until the model has loaded and no action is running. */
    private fun settle() {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            val ui = model.ui.value
            // Returns only once loading, busy and recognizing are all false; otherwise it retries
            // every 5 ms for up to 60 seconds.
            if (!ui.loading && !ui.busy && !ui.recognizing) return
            check(System.currentTimeMillis() < end) { "still busy: $ui" }
            Thread.sleep(5)
        }
    }

    /**
     * Waits for the node first, since some appear only after their events are written, and settles
     * afterwards so the next step sees the result.
     */
    private fun tap(tag: String) {
        await(tag)
        rule.onNodeWithTag(tag).performClick()
        settle()
    }

    /** Lets the item sheet's tap guard pass, as a learner's pause would. */
    private fun pause() {
        settle()
        // idleFor advances the main looper's clock by 500 ms, so time-based guards pass without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun shows(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [text], or the node tagged [text], which some steps show only after their events are written. */
    private fun await(text: String) {
        val end = System.currentTimeMillis() + 10_000
        // Either a tagged node or a node with that text ends the wait; the timeout is 10 seconds.
        while (!shows(text) && rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "no $text" }
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            Thread.sleep(5)
        }
    }

    private fun start() {
        settle()
        tap("continue-study")
    }

    private fun lesson() = model.ui.value.lesson!!

    /** Answers Yes, moves on and skips until [tag] shows. */
    private fun walkTo(tag: String) {
        // Yes is preferred, then Next, then skip; if none of the three shows, tap fails when await
        // times out.
        while (!shows(tag)) {
            when {
                shows("answer-yes") -> tap("answer-yes")
                shows("next") -> tap("next")
                else -> tap("skip")
            }
        }
    }

    /** Grants the microphone and feeds it a steady tone, read in real time, until Stop. */
    private fun feedTone() {
        // The permission is granted on the shadow application before any recording starts.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read sleeps 20 ms to pace the stream and fills a square wave of ±6000 that
            // flips every 16 samples, so samples 0 to 15 are high and 16 to 31 are low.
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                for (i in 0 until size) data[offset + i] = if (i / 16 % 2 == 0) 6000 else -6000
                return size
            }
        })
    }

    /** Records a second of the tone and waits for its check; the stand-in engine hears no words in it. */
    private fun recordATake() {
        // The level meter shows once capture runs; the real one-second sleep lets that much tone
        // through before stop.
        tap("record")
        await("level-meter")
        Thread.sleep(1_000)
        tap("stop")
        await("speech-message")
    }

    @Test
    fun readAnswerUndoAndClose() {
        start()
        val first = lesson()
        rule.onNodeWithTag("sentence").assertTextEquals(first.text)
        tap("answer-yes")
        rule.onNodeWithTag("translation").assertTextEquals(first.translation)
        tap("next")
        rule.onNodeWithTag("sentence").assertTextEquals(lesson().text)
        check(lesson() != first)
        // Undo after next brings back the first sentence together with its translation, and
        // closing then lands on home.
        tap("undo")
        rule.onNodeWithTag("sentence").assertTextEquals(first.text)
        rule.onNodeWithTag("translation").assertTextEquals(first.translation)
        tap("study-close")
        rule.onNodeWithTag("home").assertExists()
    }

    @Test
    fun notUnderstoodMarkRevealAndReport() {
        start()
        tap("answer-no")
        rule.onNodeWithText("Tap the words and grammar you didn't get.").assertExists()
        // Runs the sentence node's first custom semantics action on the UI thread to pick a word,
        // then pauses so the item sheet accepts the next tap.
        val word = rule.onNodeWithTag("sentence").fetchSemanticsNode().config[SemanticsActions.CustomActions].first()
        rule.runOnUiThread { word.action() }
        pause()
        tap("unknown-word")
        rule.onNodeWithTag("marked-status").assertExists()
        // The word's page opens in the library over the study screen.
        pause()
        tap("open-page")
        await("word-page")
        tap("page-back")
        tap("reveal")
        rule.onNodeWithTag("translation").assertTextEquals(lesson().translation)
        tap("study-title")
        pause()
        tap("report")
        rule.onNodeWithTag("report-detail").performTextInput("The audio cuts off.")
        tap("save-report")
        await("Report saved on this device.")
    }

    @Test
    fun readThroughAndDictation() {
        start()
        // Two understood sentences give the read-through its two lines.
        repeat(2) { tap("answer-yes"); tap("next") }
        tap("read-through")
        await("Line 1 of 2")
        tap("next-line")
        await("Line 2 of 2")
        tap("next-line")
        // Two more sentences lead to a dictation item; typing its full text back counts every word
        // as heard.
        repeat(2) { tap("answer-yes"); tap("next") }
        val heard = lesson()
        rule.onNodeWithText("Type what you hear.").assertExists()
        rule.onNodeWithTag("dictation-field").performTextInput(heard.text)
        tap("check-dictation")
        rule.onNodeWithTag("dictation-result").assertTextEquals("Heard ${heard.words.size} of ${heard.words.size} words.")
    }

    @Test
    fun recordAndCheckATake() {
        feedTone()
        start()
        tap("answer-yes")
        recordATake()
        rule.onNodeWithTag("speech-message").assertTextEquals("No words were recognized.")
        rule.onNodeWithText("What you heard").assertExists()
    }

    @Test
    fun aTakeStaysWithItsItem() {
        feedTone()
        start()
        tap("answer-yes")
        recordATake()
        tap("next")
        // After next, the new item shows neither the earlier take's result nor its playback
        // button.
        rule.onAllNodesWithTag("speech-result").assertCountEquals(0)
        rule.onAllNodesWithTag("play-mine").assertCountEquals(0)
    }

    @Test
    fun blankDictationHeardNothing() {
        start()
        // Checking with an empty field scores none of the lesson's words as heard.
        walkTo("dictation-field")
        tap("check-dictation")
        rule.onNodeWithTag("dictation-result").assertTextEquals("Heard 0 of ${lesson().words.size} words.")
    }

    @Test
    fun counterCountsSentencesAsHomeDoes() {
        start()
        walkTo("dictation-field")
        // Takes the title node's last text and keeps what follows its last middle dot; home must
        // show the same count after Whole course.
        val counter = rule.onNodeWithTag("study-title").fetchSemanticsNode().config[SemanticsProperties.Text].last().text.substringAfterLast("· ")
        tap("study-close")
        rule.onNodeWithText("Whole course · $counter").assertExists()
    }

    @Test
    fun skippedDictationsOfferAPause() {
        start()
        // walkTo skips through dictations until the screen offers pause-today.
        walkTo("pause-today")
        tap("pause-today")
        await("No more dictations today.")
    }

    @Test
    fun reviewRecallAndRate() {
        // The seed rule has stored a review, so continuing opens the recall cue rather than a new
        // sentence.
        settle()
        tap("continue-study")
        rule.onNodeWithTag("cue").assertExists()
        tap("reveal")
        tap("rate-Good")
        // The rated card gives way to the course's next sentence.
        await("answer-yes")
        rule.onAllNodesWithTag("rate-Good").assertCountEquals(0)
    }
}
