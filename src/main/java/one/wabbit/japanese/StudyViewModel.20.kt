package one.wabbit.japanese

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.media3.exoplayer.ExoPlayer
import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var corpus: Corpus
    private lateinit var db: ProgressDatabase
    private lateinit var dao: ProgressDao
    private lateinit var session: StudySession
    private val mutable = MutableStateFlow(StudyUi("Loading"))
    private val player = ExoPlayer.Builder(application).build()
    private var previous: Previous? = null
    private var reviewing = false
    private var readIds = emptySet<String>()

    private var left = false

    fun reviewOnly() {
        // Audio and speech stop before the queued action runs, so neither carries into the new
        // session.
        player.stop(); discardSpeech()
        action {
            val now = System.currentTimeMillis(); val model = modelOrNull()
            // With no model the plan is empty, and Fluency entries never enter a review-only
            // session.
            val reviewPlan = model?.let { makePlan(it, session, null, now) }.orEmpty()
                .filter { it.activity != "Fluency" }
            if (reviewPlan.isEmpty()) { notice("Nothing is due yet."); return@action }
            // The resume entry keeps the current item so the review can return to it; its key
            // joins presentationId and memoryKey with "|", using an empty string when memoryKey is
            // null.
            val fresh = session.currentId?.let { PlanEntry("Resume", it, "${session.presentationId}|${session.memoryKey.orEmpty()}") }
            reviewing = true; left = false
            session = db.withTransaction {
                val sessionId = dao.insertSession(StudySession(
                    round = session.round + 1, stage = session.stage, release = corpus.release,
                    startedMs = now, plan = JSONArray(reviewPlan.map { it.toJson() }).toString(), resume = fresh?.toJson(),
                ))
                session.copy(id = sessionId)
            }
            previous = null; refresh(); enter()
        }
    }

    fun chooseStage(stage: String) {
        player.stop(); discardSpeech()
        action {
            // The outgoing session is saved with resumed cleared before the new stage session is
            // inserted.
            session.resumed = false; persist()
            session = db.withTransaction {
                val sessionId = dao.insertSession(StudySession(round = 0, stage = stage, release = corpus.release, startedMs = System.currentTimeMillis()))
                session.copy(id = sessionId)
            }
            setRoute(Route.Study, model = true)
            loadStage()
        }
    }

    fun restartStage() {
        player.stop(); discardSpeech()
        action {
            val fresh = StudySession(key = UUID.randomUUID().toString(), release = corpus.release, stage = session.stage)
            session = db.withTransaction {
                dao.insertSession(fresh)
                fresh
            }
            previous = null; refresh(); enter()
        }
    }

    fun context(): List<Lesson> {
        val s = mutable.value; val lesson = s.lesson ?: return emptyList()
        val hideCurrent = s.step == Step.Read || s.step == Step.Unpack || s.step == Step.Recall || s.step == Step.Listen || s.step == Step.Prompt
        // In review, only lessons already read appear, with the current one hidden during Read,
        // Unpack, Recall, Listen and Prompt. Otherwise later lessons are dropped, and the current
        // one stays only outside those steps.
        return if (s.review) s.scene.filter { readIds.contains(it.id) && (!hideCurrent || it.id != lesson.id) }
            else s.scene.filterNot { it.position >= lesson.position && (hideCurrent || it.id != lesson.id) }
    }

    fun report(category: String, detail: String) = action {
        // Throws if no lesson is on screen.
        val lesson = requireNotNull(mutable.value.lesson)
        dao.report(CorrectionReport(
            lessonId = lesson.id, release = corpus.release, audioSha256 = lesson.audioHash,
            category = category, detail = detail, at = System.currentTimeMillis(),
        ))
        notice("Report saved on this device.")
    }

    fun exportReports(uri: Uri) = action {
        val reports = dao.reports()
        val payload = JSONObject().put("format", "japanese-journey-corrections-v1").put("reports", JSONArray().also { all ->
            reports.forEach {
                all.put(JSONObject().put("id", it.id).put("sentence_id", it.lessonId).put("release", it.release)
                    .put("audio_sha256", it.audioSha256).put("category", it.category).put("detail", it.detail).put("created_at_ms", it.at))
            }
        })
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher; a null stream from the resolver throws here.
            getApplication<Application>().contentResolver.openOutputStream(uri)!!.bufferedWriter().use {
                it.write(payload.toString(2))
            }
        }
        notice("${reports.size} correction reports exported.")
    }

    fun play() {
        // Audio never plays in record-first mode or during Read, Recall and Prompt.
        val s = mutable.value; if (!s.log.recordFirst && s.step != Step.Read && s.step != Step.Recall && s.step != Step.Prompt) s.lesson?.let { playAudio(it, true) }
    }

    fun exampleVisible(lesson: Lesson): Boolean {
        // Lessons other than the current one show their example only once read.
        val s = mutable.value; return if (lesson.id == s.lesson?.id) s.step != Step.Read && s.step != Step.Unpack && !s.log.locked
        else readIds.contains(lesson.id)
    }
}
