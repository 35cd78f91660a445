package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.channels.Channel

class StudyViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * Must be set before migrateSceneReturns runs.
     */
    lateinit var corpus: Corpus
    val dao: ProgressDao = (getApplication<StudyApplication>()).database.dao()

    /**
     * Turns the legacy review schedules into sentence returns for the read lessons of each
     * scheduled group, then drops the schedules and the review groups of saved sessions.
     */
    suspend fun migrateSceneReturns() {
        val wardens = dao.schedules()
        // With no schedules and no session review groups there is nothing to migrate, so a second
        // run stops here.
        if (wardens.isEmpty() && dao.sessions().none { it.reviewGroup != null }) return
        val presentations = dao.activePresentations().filter { it.activity == "Read" }
            .groupBy { it.lessonId }
        wardens.forEach { warden ->
            corpus.lessons.filter { it.groupId == warden.groupId }.forEach lesson@{ scene ->
                val presentation = presentations[scene.id]?.maxByOrNull { it.id } ?: return@lesson
                val grasped = dao.marks(presentation.id).isNotEmpty() ||
                    dao.comprehension(presentation.id)?.kind == "NotUnderstood"
                // Lessons that have no marks and are not flagged NotUnderstood get no return, and
                // an existing return is never overwritten.
                if (!grasped || dao.sentenceReturn(scene.id) != null) return@lesson
                dao.putReturn(
                    SentenceReturn(
                        scene.id,
                        presentation.id,
                        presentation.completedAt ?: presentation.shownAt,
                        warden.dueAt,
                    ),
                )
            }
        }
        dao.clearSchedules()
        dao.sessions().filter { it.reviewGroup != null }.forEach {
            dao.putSession(it.copy(reviewGroup = null, progress = 0))
        }
    }

    /**
     * Conflated, so an unread notice is replaced by the next one and trySend never suspends.
     */
    private val noticeChannel = Channel<Notice>(Channel.CONFLATED)

    private fun notice(text: String, detail: String? = null, item: Long = 0, onAction: (() -> Unit)? = null) {
        noticeChannel.trySend(Notice(text, detail, item, onAction))
    }
}
