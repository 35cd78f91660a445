/*
 * Holds one CorpusStore per application process, created on first access.
 */
package one.wabbit.japanese

import android.app.Application

class JapaneseApplication : Application() {
    /**
     * Default lazy is synchronized, so concurrent first reads get one instance.
     */
    val corpora: CorpusStore by lazy { CorpusStore(this) }
}
