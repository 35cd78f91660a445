/*
 * Loads the bundled study corpus by reading the pack manifest, then copying the bundled SQLite
 * database into app storage and checking its hash once per database hash, then reading grammar,
 * chapters and meaning redirects from it. Lessons come from a binary snapshot when one matches the
 * database hash, the app's last update time and the redirects. Otherwise they are rebuilt from
 * JSON rows and a new snapshot is written. Rebuilding reads lexemes and meanings in parallel
 * slices before any lesson, since lesson words resolve their ids against those maps. All streaming
 * parsers share one Interner, so repeated strings across slices end up as one instance.
 */
package one.wabbit.japanese

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

class CorpusRepository(private val context: Context) {
    /**
     * Throws IllegalStateException for an unsupported format, a hash mismatch, a failed rename, a
     * wrong lesson count or duplicate lesson ids; errors from SQLite or JSON parsing propagate
     * unchanged.
     */
    suspend fun load(): Corpus {
        val manifest = context.assets.open("pack.json").use { input ->
            manifest(JsonReader(InputStreamReader(input, Charsets.UTF_8)))
        }
        // Only format 2 is accepted; a manifest without a format key keeps the default of 1 and is
        // rejected here.
        if (manifest.format != 2) throw IllegalStateException("Unsupported corpus pack format")
        val databaseSha256 = manifest.databaseSha256
        val corpusDirectory = File(context.filesDir, "corpus")
        corpusDirectory.mkdirs()
        // The name carries the first 16 hex characters of the expected hash, so an existing file
        // means this database was already copied and verified, and a new pack gets a new file.
        val database = File(corpusDirectory, "reader-${databaseSha256.take(16)}.sqlite")
        if (!database.exists()) {
            // The copy goes to a .part file and takes the final name only after the hash matches,
            // so an interrupted or corrupt copy never passes the existence check above.
            val temporary = File(corpusDirectory, "${database.name}.part")
            // The digest is updated as bytes stream through the copy, so the asset is read only
            // once.
            val digest = MessageDigest.getInstance("SHA-256")
            context.assets.open("reader.sqlite").use { input ->
                DigestInputStream(input, digest).use { digested ->
                    temporary.outputStream().use { output -> digested.copyTo(output) }
                }
            }
            // Each byte becomes two lowercase hex digits (a byte of -1 formats as ff), giving 64
            // characters that are compared case-sensitively with the manifest value.
            val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
            if (actualSha256 != databaseSha256) throw IllegalStateException("Corpus integrity check failed")
            // If the rename fails, load throws and the .part file is left in place.
            if (!temporary.renameTo(database)) throw IllegalStateException("Cannot activate the bundled corpus")
            // Once the new database is active, every other file starting with reader- is deleted,
            // including leftover .part files from other hashes; a null listing is ignored.
            corpusDirectory.listFiles { file -> file.name.startsWith("reader-") && file != database }
                ?.forEach(File::delete)
        }
        val loadStarted = SystemClock.elapsedRealtime()
        loadPhase(loadStarted, "pack ready")
        val path = database.path
        val grammarBook: GrammarBook
        val redirects = mutableMapOf<String, String>()
        val grammarNotes: Map<String, Triple<String, String, String>>
        // This read-only connection is closed before lesson parsing, which opens connections of
        // its own.
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            val grammar = HashMap<String, JSONObject>()
            db.rawQuery("SELECT slug, data FROM grammar", null).use { cursor ->
                while (cursor.moveToNext()) grammar[cursor.getString(0)] = JSONObject(cursor.getString(1))
            }
            val chapters = buildList<JSONObject> {
                db.rawQuery("SELECT data FROM grammar_chapters ORDER BY position", null).use { cursor ->
                    while (cursor.moveToNext()) add(JSONObject(cursor.getString(0)))
                }
            }
            grammarBook = GrammarBook.parse(grammar.values.toList(), chapters)
            // Only entries with a name become notes, and for those a missing formation or
            // explanation makes getString throw. note() looks slugs up here, so a lesson citing a
            // nameless entry fails to parse.
            grammarNotes = grammar.filterValues { it.has("name") }.mapValues { (_, item) ->
                Triple(item.getString("name"), item.getString("formation"), item.getString("explanation"))
            }
            db.rawQuery("SELECT id, target FROM meaning_redirects", null).use { cursor ->
                while (cursor.moveToNext()) redirects[cursor.getString(0)] = cursor.getString(1)
            }
        }
        loadPhase(loadStarted, "grammar book")
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // The key is the database hash plus the app's lastUpdateTime, so either a new database or
        // an app update leaves older snapshots unmatched.
        val snapshot = File(corpusDirectory, "snapshot-${databaseSha256.take(16)}-${packageInfo.lastUpdateTime}.bin")
        val cached = CorpusSnapshot.read(snapshot)
        val lessons: List<Lesson>
        // A snapshot is reused only if its stored redirects equal the ones just read; its lessons
        // are checked only by the count and id checks below.
        if (cached != null && cached.redirects == redirects) {
            lessons = cached.lessons
            loadPhase(loadStarted, "snapshot ${lessons.size}")
        } else {
            lessons = parse(path, grammarNotes)
            if (lessons.size != manifest.sentenceCount) throw IllegalStateException("Incomplete corpus")
            // A failed write only logs, and the freshly parsed lessons are still returned. Older
            // snapshots are deleted only after the new one has been written.
            try {
                CorpusSnapshot.write(snapshot, lessons, redirects)
                corpusDirectory.listFiles { file -> file.name.startsWith("snapshot-") && file != snapshot }
                    ?.forEach(File::delete)
                loadPhase(loadStarted, "snapshot saved")
            } catch (error: IOException) {
                Log.w("Study", "corpus snapshot not saved", error)
            }
        }
        // This check and the id check apply to lessons from the snapshot as well as to freshly
        // parsed ones.
        if (lessons.size != manifest.sentenceCount) throw IllegalStateException("Incomplete corpus")
        // Lesson ids must be unique across the whole corpus.
        if (lessons.map(Lesson::id).distinct().size != lessons.size) throw IllegalStateException("Duplicate lesson IDs")
        return Corpus(
            manifest.release,
            lessons,
            manifest.linguisticStatus,
            manifest.compatibleReleases,
            redirects,
            grammarBook
        )
    }

    /**
     * Runs in two stages because each lesson word is resolved against the complete lexeme and
     * meaning maps while it is parsed.
     */
    private suspend fun parse(path: String, grammarNotes: Map<String, Triple<String, String, String>>): List<Lesson> {
        // One interner is shared by every concurrent slice in both stages, so equal strings from
        // different tables end up as one instance.
        val strings = Interner()
        // Lexemes and meanings load concurrently, and each is split again into PARTS slices, so up
        // to twice PARTS connections are open at once.
        val (lexemes, meanings) = coroutineScope {
            val lexemes = async {
                parts(path, "SELECT id, data FROM lexemes WHERE rowid >= ? AND rowid < ?", "SELECT MIN(rowid), MAX(rowid) FROM lexemes") { cursor ->
                    cursor.getString(0) to JsonReader(StringReader(cursor.getString(1))).use { lexeme(it, strings) }
                }
            }
            val meanings = async {
                parts(path, "SELECT id, data FROM meanings WHERE rowid >= ? AND rowid < ?", "SELECT MIN(rowid), MAX(rowid) FROM meanings") { cursor ->
                    cursor.getString(0) to JsonReader(StringReader(cursor.getString(1))).use { meaning(it, strings) }
                }
            }
            // Row order does not matter for these maps; if an id repeats, the pair from the later
            // slice wins.
            lexemes.await().toMap(HashMap()) to meanings.await().toMap(HashMap())
        }
        // Each slice sorts by position and awaitAll keeps slice order, so the flattened list is in
        // ascending position.
        return parts(path,
            "SELECT data FROM lessons WHERE position >= ? AND position < ? ORDER BY position",
            "SELECT MIN(position), MAX(position) FROM lessons"
        ) { cursor -> JsonReader(StringReader(cursor.getString(0))).use { lesson(it, lexemes, meanings, grammarNotes, strings) } }
    }

    // Splits the key range into PARTS slices that are read in parallel, each on its own connection.
    internal suspend fun <T> parts(
        path: String,
        query: String,
        bounds: String,
        row: (Cursor) -> T
    ): List<T> {
        // This first connection only reads the MIN and MAX of the key column. An empty table
        // yields NULL, and the non-local return ends parts with an empty list without starting any
        // slice.
        val range = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            database.rawQuery(bounds, null).use { cursor ->
                if (!cursor.moveToFirst() || cursor.isNull(0)) return emptyList()
                cursor.getLong(0) to cursor.getLong(1)
            }
        }
        val start = range.first
        // size is ceil(n / PARTS) for n = max - min + 1 keys, so the half-open slices cover every
        // key. For example, min 1 and max 10 give size (10 - 1 + 4) / 4 = 3, with slices [1,4),
        // [4,7), [7,10) and [10,13).
        val size = (range.second - start + PARTS) / PARTS
        return coroutineScope {
            (0 until PARTS).map { part -> async(Dispatchers.Default) {
                val rows = mutableListOf<T>()
                SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { database ->
                    database.rawQuery(query, arrayOf((start + part * size).toString(), (start + (part + 1) * size).toString())).use { cursor ->
                        while (cursor.moveToNext()) { ensureActive(); rows += row(cursor) }
                    }
                }
                rows
            } }.awaitAll().flatten()
        }
    }

    private fun loadPhase(started: Long, phase: String) {}

    /**
     * Reads the manifest object in one pass with keys in any order, skipping unknown keys;
     * compatible_releases stays empty and format stays 1 when absent.
     */
    private fun manifest(json: JsonReader): Manifest {
        var format = 1
        var release: String? = null
        var databaseSha256: String? = null
        var sentenceCount: Int? = null
        var linguisticStatus: String? = null
        var compatibleReleases = emptySet<String>()
        json.beginObject()
        while (json.hasNext()) when (json.nextName()) {
            "format" -> format = json.nextInt()
            "release" -> release = json.nextString()
            "database_sha256" -> databaseSha256 = json.nextString()
            "sentence_count" -> sentenceCount = json.nextInt()
            "linguistic_status" -> linguisticStatus = json.nextString()
            "compatible_releases" -> compatibleReleases = json.strings({ it }).toSet()
            else -> json.skipValue()
        }
        json.endObject()
        return Manifest(
            format, release.required("release"), databaseSha256.required("database_sha256"),
            sentenceCount.required("sentence_count"), linguisticStatus.required("linguistic_status"), compatibleReleases
        )
    }

    /**
     * Holds the manifest fields that load uses. Format is the only value with a default instead of
     * a required check, because load compares it with 2 itself.
     */
    private class Manifest(
        val format: Int,
        val release: String,
        val databaseSha256: String,
        val sentenceCount: Int,
        val linguisticStatus: String,
        val compatibleReleases: Set<String>,
    )

    /**
     * Canonicalizes equal strings. putIfAbsent stores the first instance and returns it for every
     * later equal value, and on first insertion the elvis returns the argument itself.
     * ConcurrentHashMap lets parallel slices call it at the same time.
     */
    internal class Interner : (String) -> String {
        private val values = ConcurrentHashMap<String, String>()
        override fun invoke(value: String): String = values.putIfAbsent(value, value) ?: value
    }

    /**
     * Parses one lexeme object. An empty entry becomes null, a rank of zero or less becomes null,
     * and a null spellings value becomes an empty list; kanji and spellings stay empty when
     * absent.
     */
    internal fun lexeme(json: JsonReader, strings: Interner): Lexeme {
        var id: String? = null
        var reading: String? = null
        var headword: String? = null
        var senses: List<Sense>? = null
        var entry: String? = null
        var spellings = emptyList<Spelling>()
        var kanji = emptyList<String>()
        var rank: Int? = null
        json.beginObject()
        while (json.hasNext()) when (json.nextName()) {
            "id" -> id = json.nextString()
            "reading" -> reading = strings(json.nextString())
            "headword" -> headword = strings(json.nextString())
            "entry" -> entry = json.nextStringOrNull()?.takeIf(String::isNotEmpty)
            "kanji" -> kanji = json.strings(strings)
            "rank" -> rank = json.nextIntOrNull()?.takeIf { it > 0 }
            "spellings" -> {
                if (json.peek() == JsonToken.NULL) { json.nextNull(); spellings = emptyList() }
                else buildList<Spelling> {
                    json.beginArray(); while (json.hasNext()) add(spelling(json, strings)); json.endArray()
                }.also { spellings = it }
            }
            "senses" -> senses = buildList<Sense> {
                json.beginArray(); while (json.hasNext()) add(sense(json, strings)); json.endArray()
            }
            else -> json.skipValue()
        }
        json.endObject()
        return Lexeme(id.required("id"), entry, reading.required("reading"), headword.required("headword"), kanji, senses.required("senses"), rank, spellings)
    }

    /**
     * Tags and info stay empty when absent; n and glosses have no defaults.
     */
    private fun sense(json: JsonReader, strings: Interner): Sense {
        var glosses: List<String>? = null
        var tags = emptyList<String>()
        var info = emptyList<String>()
        var number: Int? = null
        json.beginObject()
        while (json.hasNext()) when (json.nextName()) {
            "n" -> number = json.nextInt()
            "glosses" -> glosses = json.strings(strings, true)
            "tags" -> tags = json.strings(strings)
            "info" -> info = json.strings(strings)
            else -> json.skipValue()
        }
        json.endObject()
        return Sense(number.required("n"), glosses.required("glosses"), tags, info)
    }

    /**
     * The common and ambiguous flags default to false when their keys are absent.
     */
    private fun spelling(json: JsonReader, strings: Interner): Spelling {
        var text: String? = null
        var common = false
        var ambiguous = false
        json.beginObject()
        while (json.hasNext()) when (json.nextName()) {
            "text" -> text = strings(json.nextString())
            "common" -> common = json.nextBooleanOr(false)
            "ambiguous" -> ambiguous = json.nextBooleanOr(false)
            else -> json.skipValue()
        }
        json.endObject()
        return Spelling(text.required("text"), common, ambiguous)
    }

    /**
     * The sense number stays null when absent. The id and lexeme reference are not interned, since
     * only the label is likely to repeat.
     */
    internal fun meaning(json: JsonReader, strings: Interner): Meaning {
        var id: String? = null
        var lexeme: String? = null
        var sense: Int? = null
        var label: String? = null
        json.beginObject()
        while (json.hasNext()) when (json.nextName()) {
            "id" -> id = json.nextString()
            "lexeme" -> lexeme = json.nextString()
            "sense" -> sense = json.nextIntOrNull()
            "label" -> label = strings(json.nextString())
            else -> json.skipValue()
        }
        json.endObject()
        return Meaning(id.required("id"), lexeme.required("lexeme"), sense, label.required("label"))
    }

    /**
     * Parses one lesson, resolving each word and grammar note while streaming, so the lexeme,
     * meaning and grammar maps must be complete before the first lesson is read.
     */
    private fun lesson(
        json: JsonReader,
        lexemes: Map<String, Lexeme>,
        meanings: Map<String, Meaning>,
        grammarNotes: Map<String, Triple<String, String, String>>,
        strings: Interner
    ): Lesson {
        var id: String? = null
        var position: Int? = null
        var group: String? = null
        var title: String? = null
        var setting: String? = null
        var relationship: String? = null
        var speaker: String? = null
        var stage: String? = null
        var text: String? = null
        var translation: String? = null
        var style: String? = null
        var use: String? = null
        var usageNote: String? = null
        var tokens: List<Word>? = null
        var grammar: List<GrammarNote>? = null
        var audioPath: String? = null
        var audioSha256 = ""
        var audioVerification = ""

        json.beginObject()
        // Long free text such as text, translation and usage_note is not interned, while short
        // repeated labels are.
        while (json.hasNext()) when (json.nextName()) {
            "id" -> id = json.nextString()
            "position" -> position = json.nextInt()
            "group_id" -> group = strings(json.nextString())
            "title" -> title = strings(json.nextString())
            "setting" -> setting = strings(json.nextString())
            "relationship" -> relationship = strings(json.nextString())
            "speaker" -> speaker = strings(json.nextString())
            "stage" -> stage = strings(json.nextString())
            "text" -> text = json.nextString()
            "translation" -> translation = json.nextString()
            "ending_style" -> style = strings(json.nextString())
            "spoken_use" -> use = strings(json.nextString())
            "usage_note" -> usageNote = json.nextString()
            "words" -> tokens = buildList {
                json.beginArray(); while (json.hasNext()) add(word(json, lexemes, meanings, strings)); json.endArray()
            }
            "grammar" -> grammar = buildList {
                json.beginArray(); while (json.hasNext()) add(note(json, grammarNotes)); json.endArray()
            }
            "audio_path" -> audioPath = json.nextString()
            "audio_metadata" -> if (json.peek() == JsonToken.NULL) json.nextNull() else {
                json.beginObject()
                while (json.hasNext()) when (json.nextName()) {
                    "sha256" -> audioSha256 = json.nextString()
                    "verification" -> audioVerification = strings(json.nextString())
                    else -> json.skipValue()
                }
                json.endObject()
            }
            else -> json.skipValue()
        }
        json.endObject()
        return Lesson(
            id.required("id"), position.required("position"), group.required("group_id"), title.required("title"),
            setting.required("setting"), relationship.required("relationship"), speaker.required("speaker"),
            stage.required("stage"), text.required("text"), translation.required("translation"),
            style.required("ending_style"), use.required("spoken_use"), usageNote.required("usage_note"),
            tokens.required("words"), grammar.required("grammar"), audioPath.required("audio_path"),
            audioSha256, audioVerification
        )
    }

    /**
     * An unknown lexeme or meaning id throws IllegalStateException through error, which aborts the
     * whole slice and so the whole load.
     */
    private fun word(
        json: JsonReader,
        lexemes: Map<String, Lexeme>,
        meanings: Map<String, Meaning>,
        strings: Interner
    ): Word {
        var start: Int? = null
        var end: Int? = null
        var surface: String? = null
        var reading: String? = null
        var romaji: String? = null
        var lemma: String? = null
        var gloss: String? = null
        var ruby: Boolean? = null
        var lexeme: String? = null
        var meaning: String? = null

        json.beginObject()
        while (json.hasNext()) when (json.nextName()) {
            "start" -> start = json.nextInt()
            "end" -> end = json.nextInt()
            "surface" -> surface = strings(json.nextString())
            "reading" -> reading = strings(json.nextString())
            "romaji" -> romaji = strings(json.nextString())
            "lemma" -> lemma = strings(json.nextString())
            "gloss" -> gloss = strings(json.nextString())
            "ruby" -> ruby = json.nextBoolean()
            "lexeme" -> lexeme = json.nextString()
            "meaning" -> meaning = json.nextString()
            else -> json.skipValue()
        }
        json.endObject()

        return Word(
            start.required("start"), end.required("end"), surface.required("surface"), reading.required("reading"),
            romaji.required("romaji"), lemma.required("lemma"), gloss.required("gloss"), ruby.required("ruby"),
            lexemes[lexeme.required("lexeme")] ?: error("Unknown lexeme"),
            meanings[meaning.required("meaning")] ?: error("Unknown meaning")
        )
    }

    /**
     * Builds a note that takes name, formation and explanation from the grammar entry with the
     * same slug, and its own text and evidence from the lesson.
     */
    private fun note(
        json: JsonReader,
        grammarNotes: Map<String, Triple<String, String, String>>
    ): GrammarNote {
        var slug: String? = null
        var note: String? = null
        var evidence: List<IntRange>? = null
        json.beginObject()
        while (json.hasNext()) when (json.nextName()) {
            "slug" -> slug = json.nextString()
            "note" -> note = json.nextString()
            "evidence" -> evidence = buildList {
                json.beginArray()
                while (json.hasNext()) {
                    json.beginArray(); val start = json.nextInt(); val end = json.nextInt(); json.endArray()
                    // Each evidence pair [start, end] becomes a half-open range: [3, 5] gives 3
                    // until 5, which covers 3 and 4, and [4, 4] gives an empty range.
                    add(start until end)
                }
                json.endArray()
            }
            else -> json.skipValue()
        }
        json.endObject()
        val stableSlug = slug.required("slug")
        val feature = grammarNotes[stableSlug] ?: error("Unknown grammar feature")
        return GrammarNote(feature.first, feature.second, feature.third, note.required("note"), stableSlug, evidence.required("evidence"))
    }

    private companion object {
        /**
         * The number of key slices per table, and so the number of parallel connections each parts
         * call opens.
         */
        const val PARTS = 4
    }
}
