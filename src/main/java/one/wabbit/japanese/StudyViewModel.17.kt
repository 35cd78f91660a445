package one.wabbit.japanese

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.media3.exoplayer.ExoPlayer
import androidx.room.withTransaction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private var notNows = 0
    private lateinit var session: StudySession
    private val db: ProgressDatabase = ProgressDatabase.get(application)
    private val dao: ProgressDao = db.progressDao()
    private val preferences: SharedPreferences =
        application.getSharedPreferences("study", Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow(StudyUi())
    private val player: ExoPlayer = ExoPlayer.Builder(application).build()
    private val skips = mutableMapOf<String, Int>()

    /**
     * Acts only in Unpack or Explained. The first call records an UnclearGrammar mark for this
     * note. A later call undoes every matching mark, so duplicates are cleared too.
     */
    fun toggleUnclearGrammar(note: GrammarNote) = action {
        val step = mutable.value.step
        if (step != Step.Unpack && step != Step.Explained) return@action
        val presentation = session.presentationId
        val now = System.currentTimeMillis()
        val unclear = dao.marks(presentation)
            .filter { it.kind == "UnclearGrammar" && it.target == note.key }
        if (unclear.isEmpty()) dao.feedback(
            Feedback(
                presentationId = presentation,
                kind = "UnclearGrammar",
                createdAt = now,
                target = note.key,
            )
        ) else unclear.forEach { dao.undoFeedback(it.id, now) }
        syncItem()
    }

    fun notNow() {
        if (!mutable.value.log.recordFirst) return
        event("NotNow", logged = true) { it.copy(holding = true) }
        notNows += 1
        // The prompt appears only when the count is exactly 2, so later calls do not repeat it. It
        // is skipped if Speak is already paused.
        if (notNows == 2 && !paused("Speak", System.currentTimeMillis())) {
            notice("Not speaking right now?", "Pause for today") { pauseToday("Speak") }
        }
    }

    fun openWord(index: Int) {
        val step = mutable.value.step
        if (step == Step.Read || step == Step.Unpack || mutable.value.log.locked) return
        val now = System.currentTimeMillis()
        // Both events share one timestamp, so they log as a single moment.
        event("Panel", index.toString(), at = now)
        event("ReadingShown", index.toString(), at = now, logged = true) {
            it.copy(readingsShown = it.readingsShown + index)
        }
    }

    fun showReadings() {
        // Returns early so a second call does not log "all" again.
        if (mutable.value.log.allReadings) return
        event("ReadingShown", "all", logged = true) { it.copy(allReadings = true) }
    }

    fun opened(kind: String) = event(kind)

    fun skip() = action {
        val step = mutable.value.step
        // Ignored while recording. Playback and pending speech are dropped before advancing so
        // nothing carries into the next item.
        if (step != Step.Recall && step != Step.Listen && step != Step.Prompt || mutable.value.recording) return@action
        player.stop()
        discardSpeech()
        advance(
            true,
            StudyEvent(
                presentationId = session.presentationId,
                kind = "Skip",
                time = System.currentTimeMillis(),
            ),
        )
    }

    fun cantNow() = action {
        val activity = mutable.value.activity
        if ((activity != "Dictation" && activity != "Speak") || mutable.value.recording) return@action
        player.stop()
        discardSpeech()
        pause(activity)
        skips[activity] = 3
        advance(
            true,
            StudyEvent(
                presentationId = session.presentationId,
                kind = "CantNow",
                time = System.currentTimeMillis(),
                detail = activity,
            ),
            message = if (activity == "Dictation") "No more dictations today" else "No more speaking tasks today",
            freeze = activity,
        )
        mutable.update { it.copy(participation = null) }
    }

    /**
     * The pause lasts until the end of the current day. resume() removes the same key to lift it
     * early.
     */
    private fun pause(activity: String) = preferences.edit()
        .putLong("paused.$activity", Rests.endOfDay(System.currentTimeMillis())).apply()

    private fun resume(activity: String) = preferences.edit().remove("paused.$activity").apply()

    fun pauseToday(activity: String) {
        pause(activity)
        mutable.update { it.copy(participation = null) }
        notice(
            if (activity == "Dictation") "No more dictations today." else "No speaking today.",
            "Undo",
        ) { resume(activity) }
    }

    fun dismissPause() = mutable.update { it.copy(participation = null) }

    fun rate(rating: Int) {
        if (mutable.value.step != Step.Rate) return
        player.stop()
        // The player stops at once, even if no rating is saved. A null memoryKey saves nothing and
        // does not advance.
        action {
            val key = session.memoryKey ?: return@action
            // Advances only after the rating transaction commits.
            db.withTransaction { rateInTransaction(key, rating) }
            advance()
        }
    }

}
