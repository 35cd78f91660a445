/*
 * Loads a Vietnamese reading corpus from app assets. A JSON manifest is checked first, then a
 * bundled SQLite database is copied once into app storage, verified against the manifest's SHA-256
 * and opened read-only. The lexeme, meaning and grammar tables become lookup maps, so they must be
 * read before the lessons, whose tokens and grammar notes resolve against them. The parsed lessons
 * also feed a one-chapter grammar book built from their notes.
 */
package one.wabbit.japanese

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class VietnameseCorpusRepository(private val context: Context) {
    fun load(): Corpus {
        val pack = context.assets.open("vi/pack.json").bufferedReader().use { JSONObject(it.readText()) }
        check(pack.getString("language") == "vi" && pack.getInt("format") == 1) { "Unsupported Vietnamese pack" }
        val expected = pack.getString("database_sha256")
        val directory = File(context.filesDir, "corpus/vi").apply { mkdirs() }
        // The file name holds the first 16 hex digits of the expected hash, so a new release gets
        // a fresh file, and an existing file is reused without being hashed again.
        val database = File(directory, "reader-${expected.take(16)}.sqlite")
        if (!database.exists()) {
            // The copy goes to a .part file first, so an interrupted or mismatched copy never
            // takes the final name; only a file whose digest matched is renamed into place.
            val partial = File(directory, "${database.name}.part")
            context.assets.open("vi/reader.sqlite").use { input -> partial.outputStream().use(input::copyTo) }
            // The whole file is read into memory for hashing, and each byte becomes two lowercase
            // hex digits, so the manifest value must be written the same way to compare equal.
            val actual = MessageDigest.getInstance("SHA-256").digest(partial.readBytes())
                .joinToString("") { byte -> "%02x".format(byte) }
            check(actual == expected) { "Vietnamese corpus integrity check failed" }
            check(partial.renameTo(database)) { "Cannot activate the Vietnamese corpus" }
            // Remove copies of older corpus releases
            directory.listFiles { file -> file.name.startsWith("reader-") && file != database }
                ?.forEach(File::delete)
        }
        val lessons = mutableListOf<Lesson>()
        val redirects = mutableMapOf<String, String>()
        // The database handle is closed when this block ends, which is before the lesson count is
        // checked; redirects and lessons are declared outside it so they outlive the handle.
        SQLiteDatabase.openDatabase(database.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            val lexemes = HashMap<String, Lexeme>()
            db.rawQuery("SELECT id, data FROM lexemes", null).use { cursor ->
                while (cursor.moveToNext()) lexemes[cursor.getString(0)] = lexeme(JSONObject(cursor.getString(1)))
            }
            val meanings = HashMap<String, Meaning>()
            db.rawQuery("SELECT id, data FROM meanings", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val meaning = JSONObject(cursor.getString(1))
                    // The map key comes from the row's id column, while the Meaning's own id comes
                    // from the JSON; the third field is always null here.
                    meanings[cursor.getString(0)] = Meaning(
                        meaning.getString("id"),
                        meaning.getString("lexeme"),
                        null,
                        meaning.getString("label")
                    )
                }
            }
            val grammar = HashMap<String, JSONObject>()
            db.rawQuery("SELECT key, data FROM grammar", null).use { cursor ->
                while (cursor.moveToNext()) grammar[cursor.getString(0)] = JSONObject(cursor.getString(1))
            }
            db.rawQuery("SELECT id, target FROM meaning_redirects", null).use { cursor ->
                while (cursor.moveToNext()) redirects[cursor.getString(0)] = cursor.getString(1)
            }
            // ORDER BY position keeps the lessons in position order, and that order also sets the
            // page order in the grammar book.
            db.rawQuery("SELECT data FROM lessons ORDER BY position", null).use { cursor ->
                while (cursor.moveToNext()) lessons += parse(JSONObject(cursor.getString(0)), lexemes, meanings, grammar)
            }
        }
        // A lesson count that differs from the manifest's sentence_count fails the whole load.
        check(lessons.size == pack.getInt("sentence_count")) { "Incomplete Vietnamese corpus" }
        return Corpus(
            pack.getString("release"),
            lessons,
            pack.getString("linguistic_status"),
            emptySet(),
            redirects,
            book(lessons)
        )
    }

    private fun book(lessons: List<Lesson>): GrammarBook {
        // distinctBy keeps the first note for each key in lesson order, so that note alone
        // supplies the page text for its group.
        val notes = lessons.flatMap { it.grammar }.distinctBy { it.key }
        // The summary is the explanation up to its first ". ", with trailing periods trimmed and
        // one period added. For example, "Marks past. Used often." gives "Marks past.", and an
        // explanation with no ". " is used whole.
        val pages = notes.associate { note ->
            note.key to GrammarPage(
                note.key,
                note.name,
                note.explanation.substringBefore(". ").trimEnd('.') + ".",
                "groups",
                null,
                listOf(
                    Block.Heading("Meaning"),
                    Block.Paragraph(listOf(Run(note.explanation)))
                ),
                emptyList(),
                emptyList(),
                false
            )
        }
        return GrammarBook(
            chapters = listOf(
                GrammarChapter(
                    id = "groups",
                    title = "Grammar groups",
                    pages = pages.keys.toList()
                )
            ),
            pages = pages
        )
    }

    /**
     * A null array gives an empty list rather than an error.
     */
    private fun strings(array: JSONArray?): List<String> {
        return array?.let { source -> List(source.length()) { source.getString(it) } }.orEmpty()
    }

    private fun lexeme(value: JSONObject): Lexeme {
        val senses = value.getJSONArray("senses")
        // Only the first reading is used, with its surrounding slashes trimmed, so "/ban/" becomes
        // "ban"; a missing or empty array gives an empty string.
        val reading = strings(value.optJSONArray("reading")).firstOrNull().orEmpty().trim('/')
        return Lexeme(
            value.getString("id"),
            null,
            reading,
            value.getString("lemma"),
            emptyList(),
            List(senses.length()) { index ->
                val sense = senses.getJSONObject(index)
                Sense(sense.getInt("n"), strings(sense.getJSONArray("glosses")), listOf(sense.getString("pos")), emptyList())
            }
        )
    }

    private fun parse(
        row: JSONObject,
        lexemes: Map<String, Lexeme>,
        meanings: Map<String, Meaning>,
        grammarGroups: Map<String, JSONObject>
    ): Lesson {
        val tokens = row.getJSONArray("words")
        val grammarSources = row.getJSONArray("grammar")
        val tokenList = List(tokens.length()) { index ->
            val token = tokens.getJSONObject(index)
            // An unknown lexeme or meaning id throws here, which aborts the whole load rather than
            // skipping the token.
            val lexeme = lexemes[token.getString("lexeme")] ?: error("Unknown lexeme")
            Word(
                token.getInt("start"),
                token.getInt("end"),
                token.getString("surface"),
                "",
                "",
                token.getString("lemma"),
                token.getString("gloss"),
                false,
                lexeme,
                meanings[token.getString("meaning")] ?: error("Unknown meaning"),
                lexeme.reading
            )
        }
        val grammarList = List(grammarSources.length()) { index ->
            val source = grammarSources.getJSONObject(index)
            // Each source note is joined to its shared group record by the group key, and that
            // same key is stored on the note for the grammar book.
            val group = grammarGroups[source.getString("group")] ?: error("Unknown grammar group")
            val spans = source.getJSONArray("evidence")
            GrammarNote(
                group.getString("name"),
                "",
                group.getString("scope"),
                source.getString("note"),
                source.getString("group"),
                List(spans.length()) {
                    // Each evidence span is a two-element array read as a half-open range, so [3,
                    // 7] becomes 3 until 7 and covers positions 3 to 6.
                    val span = spans.getJSONArray(it)
                    span.getInt(0) until span.getInt(1)
                }
            )
        }
        // The stored register field feeds endingStyle, spokenUse is always empty, and the audio
        // hash and quality both come from the audio_metadata object.
        return Lesson(
            id = row.getString("id"),
            position = row.getInt("position"),
            groupId = row.getString("group_id"),
            title = row.getString("title"),
            setting = row.getString("setting"),
            relationship = row.getString("relationship"),
            speaker = row.getString("speaker"),
            stage = row.getString("stage"),
            text = row.getString("text"),
            translation = row.getString("translation"),
            endingStyle = row.getString("register"),
            spokenUse = "",
            usageNote = row.getString("address_note"),
            words = tokenList,
            grammar = grammarList,
            audioPath = row.getString("audio_path"),
            audioHash = row.getJSONObject("audio_metadata").getString("sha256"),
            audioQuality = row.getJSONObject("audio_metadata").getString("verification"),
            language = "vi"
        )
    }
}
