package one.wabbit.japanese

import android.content.Context
import java.lang.ref.WeakReference
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Loaded corpora, held weakly per edition so each is loaded once while in use. */
class CorpusStore(private val context: Context) {
    private val mutex = Mutex()
    private val loaded = HashMap<Edition, WeakReference<Corpus>>()

    /**
     * The lock is held while loading, so concurrent callers share one load instead of loading
     * twice.
     */
    suspend fun load(edition: Edition): Corpus = mutex.withLock {
        loaded[edition]?.get()?.let { return@withLock it }
        val corpus = edition.load(context)
        loaded[edition] = WeakReference(corpus)
        corpus
    }
}
