package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.room.withTransaction
import kotlinx.coroutines.flow.MutableStateFlow

class StudyViewModel(application: Application) : AndroidViewModel(application) {

    internal val db = ProgressDatabase.get(application)
    private val edition: Edition = Supplier.edition(application)

    internal lateinit var session: StudySession

    internal lateinit var corpus: Corpus

    // Opened on first use; kanjiTried records that an attempt was made, so a failed open
    // is not retried.
    @Volatile private var kanjiStore: KanjiStore? = null

    @Volatile private var kanjiTried = false

    private val mutable = MutableStateFlow(StudyUi())

    // When no lesson is showing, looks for reviews that are due; tells the user if none are.
    fun checkForReviews() = action {
        if (mutable.value.lesson != null) return@action
        // The model is loaded only when the session needs a plan.
        val model = if (needsPlan(session)) modelOrNull() else null
        // Run in one transaction so the new session and its stored progress change together.
        session = db.withTransaction { session.checkForReviews(model) }
        refresh()
        enter()
        if (mutable.value.lesson == null) notice("Nothing is due yet.")
    }

    /** The kanji dictionary, or null outside the Japanese edition or if it can't be opened. */
    fun kanji(): KanjiStore? {
        if (edition != Edition.Japanese) return null
        if (!kanjiTried) {
            // Checked again under the lock so two first callers cannot both open the store.
            synchronized(this) {
                if (!kanjiTried) {
                    kanjiStore = try { KanjiStore.open(getApplication()) } catch (e: Exception) { null }
                    // Set only after kanjiStore is written, so a caller that sees kanjiTried true
                    // also sees the store (or the null from a failed open).
                    kanjiTried = true
                }
            }
        }
        return kanjiStore
    }

    /** True when per-kanji information can be shown. */
    fun kanjiAvailable(): Boolean = kanji() != null

    fun kanjiMeaning(char: String): String? = kanji()?.entry(char)?.meaning

    /**
     * The kanji the user has met so far: every Han character in the text of a lesson whose
     * example is visible. A set, not a count.
     */
    fun metKanji(): Set<String> {
        // Empty before the corpus is assigned, instead of throwing.
        if (!this::corpus.isInitialized) return emptySet()
        val seen = HashSet<String>()
        for (lesson in corpus.lessons) {
            if (!exampleVisible(lesson)) continue
            lesson.text.filter { it.code.toInt().let { c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN } }
                .forEach { seen += it.toString() }
        }
        return seen
    }

    // MARK: - Recording
    private fun canRecord(state: StudyUi): Boolean =
        when (state.step) {
            Step.Prompt -> true
            // After the prompt, recording is allowed only when the speak step is on and recording
            // is ready.
            Step.Answered, Step.Explained, Step.Spoken -> state.prefs.speakStep && state.recordReady
            else -> false
        }

    fun corpusOrNull(): Corpus? = if (this::corpus.isInitialized) corpus else null
}
