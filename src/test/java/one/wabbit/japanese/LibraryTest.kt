/*
 * Exercises the library screens through MainActivity on the shipped Japanese content. An
 * ExternalResource, chained outside the compose rule, writes a presentation for each lesson of the
 * first scene into the progress database before the activity launches, so the library finds that
 * scene already read. Tests open the library from Home, switch tabs by test tag, scroll lazy lists
 * to tagged rows, open pages and follow the back button, finding nodes in the unmerged tree.
 */
package one.wabbit.japanese

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The library through MainActivity on the shipped content, after the first scene has been read. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    private val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var corpus: Corpus
    private lateinit var scene: List<Lesson>

    /** Stores the first scene's lines as read before the app starts. */
    private val earlier = object : ExternalResource() {
        override fun before() = runBlocking {
            val context = ApplicationProvider.getApplicationContext<Context>()
            corpus = Edition.Japanese.load(context)
            // The scene is every lesson whose groupId matches the first lesson's.
            scene = corpus.lessons.filter { it.groupId == corpus.lessons.first().groupId }
            // The database is opened directly on the edition's file and closed again before the
            // activity opens it.
            val db = ProgressDatabase.open(context, Edition.Japanese.database)
            // Times keep shown before revealed before completed and grow with i: the first lesson
            // gets 1, 2 and 3, the second 2, 3 and 4.
            scene.forEachIndexed { i, lesson ->
                db.progress().show(Presentation(sessionId = "earlier", release = corpus.release, lessonId = lesson.id,
                    position = i, shownAt = 1L + i, revealedAt = 2L + i, completedAt = 3L + i))
            }
            db.close()
        }
    }

    /**
     * outerRule runs the seeding before the compose rule launches MainActivity; in the other order
     * the app would read the database before the presentations exist.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(earlier).around(compose)

    /**
     * The unmerged tree is searched so tags on children inside merged clickable rows can still be
     * matched.
     */
    private fun tag(tag: String) = compose.onNodeWithTag(tag, useUnmergedTree = true)

    /**
     * waitUntil throws after 10 s if no node with the tag has appeared.
     */
    private fun waitFor(tag: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun open(tab: LibraryTab) {
        // runCatching turns the failing assertIsEnabled into a false condition, so this polls
        // until the library button is enabled.
        compose.waitUntil(10_000) { runCatching { tag("home-library").assertIsEnabled() }.isSuccess }
        tag("home-library").performClick()
        // Tab tags are "tab-" plus the lowercased enum name, so LibraryTab.Grammar gives
        // "tab-grammar".
        tag("tab-${tab.name.lowercase()}").performClick()
    }

    /** Scrolls [list] to the row tagged [row] and taps it. */
    private fun tap(list: String, row: String) {
        waitFor(list)
        tag(list).performScrollToNode(hasTestTag(row))
        tag(row).performClick()
    }

    /** Back closes the page and shows [list] again. */
    private fun backTo(list: String) {
        tag("page-back").performClick()
        waitFor(list)
    }

    @Test
    fun eachTabListsWhatTheContentHolds() {
        open(LibraryTab.Words)
        waitFor("fluency")
        tag("knowledge-screen").performScrollToNode(hasText("Words you have met", substring = true))
        tag("tab-grammar").performClick()
        // Scrolling to each page's row fails the test if any chapter page is missing from the
        // index.
        for (page in corpus.book.chapters.flatMap { it.pages }) {
            tag("grammar-index").performScrollToNode(hasTestTag("grammar-row-$page"))
        }
        tag("tab-kanji").performClick()
        // After kanji-all is tapped, the loop expects every row of KanjiStore in the index.
        tag("kanji-all").performClick()
        for (row in KanjiStore.open(compose.activity)!!.rows) {
            tag("kanji-index").performScrollToNode(hasTestTag("kanji-row-${row.char}"))
        }
        tag("tab-scenes").performClick()
        compose.onNodeWithText(scene.first().title).assertExists()
    }

    @Test
    fun pagesOpenFromTheirRowsAndBackReturns() {
        open(LibraryTab.Grammar)
        val page = corpus.book.chapters.first().pages.first()
        tap("grammar-index", "grammar-row-$page")
        tag("grammar-page").performScrollToNode(hasTestTag("page-body-end"))
        backTo("grammar-index")
        // Returning from a page must show that page's read marker in the index.
        waitFor("grammar-read-$page")

        tag("tab-scenes").performClick()
        compose.onNodeWithText(scene.first().title).performClick()
        waitFor("scene-page")
        val model = ViewModelProvider(compose.activity)[Edition.Japanese.code, StudyViewModel::class.java]
        // Sees the line start even when it has ended by the next check.
        val played = CoroutineScope(Dispatchers.Unconfined).launch { model.ui.first { it.playing } }
        tag("play-${scene.last().id}").performClick()
        // The player keeps time by the shadowed clock, which moves only as the main looper idles.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); played.isCompleted }
        backTo("scenes-index")

        val store = KanjiStore.open(compose.activity)!!
        // The first kanji in store order that has a word used in some lesson of the scene.
        val kanji = store.rows.first { row -> store.words(row.char).any { w -> w.lessons.any { id -> scene.any { it.id == id } } } }.char
        tag("tab-kanji").performClick()
        tap("kanji-index", "kanji-row-$kanji")
        val word = store.words(kanji).first { w -> w.lessons.any { id -> scene.any { it.id == id } } }
        tag("kanji-page").performScrollToNode(hasTestTag("play-${word.surface}"))
        // The word row is matched by its reading and a click action, since the test has no tag for
        // it.
        compose.onNode(hasClickAction() and hasText(word.reading, substring = true)).performClick()
        waitFor("word-page")
        // The word page must list the scene sentence that contains the word's lexeme.
        tag("sentence-${scene.first { l -> l.words.any { it.lexeme.id == word.lexeme } }.id}").assertExists()
        backTo("kanji-page")
        backTo("kanji-index")
    }
}
