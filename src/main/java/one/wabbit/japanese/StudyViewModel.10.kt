package one.wabbit.japanese

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.view.accessibility.AccessibilityManager
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Throws if the application is not a StudyApp.
     */
    private val app = application as StudyApp
    /**
     * Must be assigned before start runs, or reading release throws.
     */
    internal lateinit var corpus: Corpus
    private val edition: Edition = app.edition
    internal val dao: ProgressDao = app.database.progressDao()
    private val preferences: SharedPreferences = application.getSharedPreferences("study_state", Context.MODE_PRIVATE)
    private val accessibility = application.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
    private val mutable = MutableStateFlow(
        StudyUi(
            listening = Para.listening,
            speechOk = SpeechSupport.available(application),
            speechLanguageName = SpeechSupport.languageName(edition.speechLanguage),
            speechService = SpeechSupport.serviceName(application),
            speechServiceOnline = SpeechSupport.serviceOnline(application)
        )
    )

    /**
     * Unlisted activities are always allowed.
     */
    private fun allowed(activity: String, now: Long) = when (activity) {
        "Dictation" -> mutable.value.prefs.listening && !paused("Dictation", now)
        "Fluency" -> mutable.value.prefs.readThroughs
        "Speak" -> speakingTasks(now)
        else -> true
    }

    private fun speakingTasks(now: Long): Boolean {
        val prefs = mutable.value.prefs
        // Speaking needs edition support, both speech settings, no active pause and no blocked
        // microphone.
        return edition.speechCheck && prefs.speakStep && prefs.checkSpeech && !paused("Speak", now) && !micBlocked()
    }

    private fun micBlocked(): Boolean = preferences.getBoolean("micBlocked", false)

    private suspend fun start(session: StudySession, lesson: Lesson, activity: String, review: Boolean, now: Long): Long {
        // The position is read before the insert, and the returned id ties the events below to
        // this presentation.
        val performanceId = dao.show(
            Presentation(
                sessionId = session.id,
                corpusRelease = corpus.release,
                lessonId = lesson.id,
                position = dao.nextPresentationPosition(session.id),
                startedAt = now,
                review = review,
                activity = activity
            )
        )
        // Each condition is added only when it holds, so detail lists the active ones
        // comma-joined, e.g. "screenReader,aided". A missing accessibility service never yields
        // "screenReader".
        val conditions = listOfNotNull(
            "screenReader".takeIf { accessibility?.isTouchExplorationEnabled == true },
            "aided".takeIf { mutable.value.prefs.furiganaFirst && ReadingAid.Furigana in edition.aids }
        )
        dao.event(
            StudyEvent(
                presentationId = performanceId,
                kind = "Start",
                happenedAt = now,
                detail = conditions.joinToString(",")
            )
        )
        // A reading lesson with nothing to ask is explained and completed as soon as it starts.
        if (activity == "Read" && lesson.nothingToAsk) {
            dao.event(StudyEvent(presentationId = performanceId, kind = "Explain", happenedAt = now))
            // If the presentation cannot be read back, no completion time is recorded.
            dao.presentation(performanceId)?.let { dao.updatePresentation(it.copy(completedAt = now)) }
        }
        return performanceId
    }

}
