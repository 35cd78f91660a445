package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

class StudyViewModel(
    application: Application,
    deckName: String = "study.sqlite",
    private val edition: Edition = Edition.Japanese,
    store: CorpusStore = (application as JapaneseApplication).corpora,
) : AndroidViewModel(application) {
    /**
     * Must be assigned before migrateWordCards runs, or access throws.
     */
    lateinit var corpus: Corpus
    val dao: ProgressDao
    private val ui: StateFlow<StudyUi>
    private val meter: StateFlow<RecordingMeter>
    private val notices: Flow<Notice>
    private val pageReads: StateFlow<Map<String, Int>>

    fun getEdition(): Edition {
        return edition
    }

    fun getUi(): StateFlow<StudyUi> {
        return ui
    }

    fun getMeter(): StateFlow<RecordingMeter> {
        return meter
    }

    fun getNotices(): Flow<Notice> {
        return notices
    }

    fun getPageReads(): StateFlow<Map<String, Int>> {
        return pageReads
    }

    fun getTakes(): File {
        val f = File(getApplication<Application>().filesDir, "takes")
        f.mkdirs()
        return f
    }

    private fun takeFile(pid: Long): File {
        return File(getTakes(), "take-$pid.wav")
    }

    fun firstFile(pid: Long): File {
        return File(getTakes(), "first-$pid.wav")
    }

    // Moves cards to their word-identity keys, merging into any card already stored under
    // the new key, and carries their reviews and sessions over to it.
    suspend fun migrateWordCards() {
        val cards = dao.cards()

        for (card in cards) {
            // Cards with no migrated identity are skipped and keep their old key.
            val identity = RetrievalTargets.migratedIdentity(card, corpus) ?: continue
            val key = RetrievalTargets.key("Word", identity)

            val migrated = card.copy(key = key, identity = identity)
            val existing = dao.card(key)

            // The stored card under the new key is read before this delete, so when the new key
            // equals the old one its row still survives as the existing card.
            dao.deleteCard(card.key)

            val merged = if (existing == null) {
                migrated
            }

            else {
                // The copy reapplies the new key and identity whatever the merge keeps from either
                // side.
                RetrievalTargets.merge(existing, migrated).copy(key = key, identity = identity)
            }

            dao.card(merged)
            dao.rekeyReviews(card.key, key)
            dao.rekeySessions(card.key, key)
        }
    }
}
