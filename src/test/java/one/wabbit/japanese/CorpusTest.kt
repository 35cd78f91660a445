/*
 * Loads the shipped Japanese and Vietnamese corpora, the kanji store and the wordings under
 * Robolectric, checking counts and sample contents against the shipped assets. The first test also
 * deletes every lesson from the on-disk reader copy, so a second load can only succeed if it takes
 * the lessons from a snapshot. Another test packs fake assets into a zip through withAssets, so a
 * pack.json whose database hash does not match the packed database bytes makes the load throw.
 */
package one.wabbit.japanese

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CorpusTest {
    private val app = ApplicationProvider.getApplicationContext<JapaneseApplication>()

    @Test
    fun theJapaneseCorpusLoadsAndItsSnapshotIsReused() = runBlocking {
        val corpus = app.corpora.load(Edition.Japanese)
        assertEquals(16, corpus.lessons.size)
        assertEquals(listOf("Foundation", "EverydayIntermediate", "AdvancedConversation", "ReadingExtension"),
            corpus.lessons.map { it.stage }.distinct())
        assertEquals(mapOf("m-book" to "m-hon"), corpus.meaningRedirects)
        assertEquals(listOf("Basics", "Particles", "Verbs"), corpus.book.chapters.map { it.title })
        assertEquals(11, corpus.book.pages.size)
        val lesson = corpus.lessons[5]
        assertEquals("電車で行きます。", lesson.text)
        // Word start and end are offsets into lesson.text with end exclusive, so substring cuts
        // out the word's surface exactly.
        assertEquals("行きます", lesson.words.last().let { lesson.text.substring(it.start, it.end) })
        assertEquals(listOf("de-means", "masu"), lesson.grammar.map { it.key })
        assertTrue(corpus.lessons[3].inSet)
        // Opening the asset throws if audioPath names no packed file, so this line only checks
        // that the path exists.
        app.assets.open(lesson.audioPath).close()

        // With the lessons gone from the active copy, only the snapshot can supply them.
        val copy = File(app.filesDir, "corpus").listFiles()!!.single { it.name.startsWith("reader-") }
        SQLiteDatabase.openDatabase(copy.path, null, 0).use { it.execSQL("DELETE FROM lessons") }
        // A fresh CorpusRepository must still return equal lessons even though the copy's lessons
        // table is now empty.
        assertEquals(corpus.lessons, CorpusRepository(app).load().lessons)
    }

    @Test
    fun aWrongHashFailsTheIntegrityCheck() {
        val context = withAssets(app, "assets", listOf(
            "pack.json" to """{"format":2,"release":"r1","database_sha256":"${"0".repeat(64)}","sentence_count":1,"linguistic_status":"draft"}""",
            "reader.sqlite" to "not the promised bytes",
        ))
        // assertThrows also accepts subclasses of IllegalStateException; the message is then
        // checked word for word.
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { CorpusRepository(context).load() } }
        assertEquals("Corpus integrity check failed", error.message)
    }

    @Test
    fun theVietnameseCorpusLoads() = runBlocking {
        val corpus = app.corpora.load(Edition.Vietnamese)
        assertEquals(6, corpus.lessons.size)
        assertEquals(setOf("vi"), corpus.lessons.map { it.language }.toSet())
        assertEquals(mapOf("vm-hi" to "vm-xinchao"), corpus.meaningRedirects)
        assertEquals(listOf("la-copula", "khong-question", "da-past"), corpus.book.chapters.single().pages)
        assertEquals("Links a noun to what it is.", corpus.book.pages.getValue("la-copula").summary)
        val word = corpus.lessons[0].words[0]
        assertEquals("Xin chào" to "sin˧ tɕaːw˨˩", word.surface to word.ipa)
        assertEquals("Polite", corpus.lessons[1].endingStyle)
    }

    @Test
    fun kanjiAndWordingsLoad() {
        val store = KanjiStore.open(app)!!
        assertEquals(26, store.rows.size)
        val entry = store.entry("語")!!
        assertEquals(listOf("speech", "I"), entry.partNames)
        assertEquals(listOf("言", "吾"), entry.parts.single().children.map { it.element })
        assertEquals(listOf("ja-013"), store.words("語").single().lessons)
        // families returns pairs of a reading and the kanji sharing it with the given character.
        assertEquals(listOf("シャ" to listOf("車")), store.families("社"))
        assertEquals("speech", store.componentName("言"))

        val wordings = Wordings.load(app, "r1")
        assertEquals("おねがいします", wordings.of("ja-001")!!.single().words[1].surface)
        assertTrue(!wordings.suitable("ja-005"))
        // An unknown release gives a null wording for a lesson rather than an exception.
        assertNull(Wordings.load(app, "r0").of("ja-001"))
    }
}

/** A context whose assets are only the given files, under dir, packed into a throwaway apk. */
internal fun withAssets(app: Context, dir: String, files: List<Pair<String, String>>): Context {
    // The apk is a plain zip at a fixed cache path, written again on each call; entries sit under
    // dir, and the wrapper replaces only getAssets, leaving everything else to app.
    val apk = File(app.cacheDir, "bad.apk")
    ZipOutputStream(apk.outputStream()).use { zip ->
        for ((name, text) in files) {
            zip.putNextEntry(ZipEntry("$dir/$name"))
            zip.write(text.toByteArray())
        }
    }
    val assets = AssetManager().apply { addAssetPath(apk.path) }
    return object : ContextWrapper(app) {
        override fun getAssets() = assets
    }
}
