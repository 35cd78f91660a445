/*
 * Gives read-only lookups into a bundled SQLite kanji database. `open` reads the `pack.json`
 * manifest and copies the pack into files storage under a name keyed by its SHA-256 digest. It
 * checks the digest, moves the copy into place and deletes other `kanji-` files before opening the
 * database. `rows` loads every kanji once on first access, and `entry` caches full records per
 * character. `words`, `families` and `componentName` query again on each call. JSON text columns
 * are decoded by `strings` and `parts`.
 */
package one.wabbit.japanese

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Read access to the bundled kanji database. */
class KanjiStore private constructor(private val db: SQLiteDatabase) {
    /**
     * Computed on first access and then kept. When `keyword` is null the first element of
     * `meanings_json` is used instead, so keyword null with meanings ["sun","day"] gives "sun".
     */
    val rows: List<KanjiRow> by lazy {
        db.rawQuery("SELECT char, track_position, keyword, meanings_json FROM kanji ORDER BY track_position", null)
            .use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(
                        KanjiRow(
                            cursor.getString(0), cursor.getInt(1),
                            cursor.getString(2) ?: JSONArray(cursor.getString(3)).optString(0),
                        ),
                    )
                }
            }
    }

    /**
     * Stores null for characters with no row, so a miss is cached too and repeat lookups skip the
     * query.
     */
    private val cache = mutableMapOf<String, KanjiEntry?>()

    /**
     * The query runs inside the lock on `cache`, so concurrent callers wait for each other.
     */
    fun entry(char: String): KanjiEntry? = synchronized(cache) {
        cache.getOrPut(char) {
            db.rawQuery(
                "SELECT char, track_position, first_lesson_position, stroke_count, grade, " +
                    "meanings_json, on_json, kun_json, keyword, cue, strokes_json, " +
                    "components_json, part_names_json FROM kanji WHERE char = ?",
                arrayOf(char),
            ).use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                // `takeUnless` on `isNull` turns a null `stroke_count` or `grade` into null rather
                // than the 0 that `getInt` yields.
                KanjiEntry(
                    cursor.getString(0), cursor.getInt(1), cursor.getInt(2),
                    cursor.getInt(3).takeUnless { cursor.isNull(3) },
                    cursor.getInt(4).takeUnless { cursor.isNull(4) },
                    strings(cursor.getString(5)), strings(cursor.getString(6)),
                    strings(cursor.getString(7)), cursor.getString(8), cursor.getString(9),
                    strings(cursor.getString(10)), parts(JSONArray(cursor.getString(11))),
                    if (cursor.isNull(12)) emptyList() else strings(cursor.getString(12)),
                )
            }
        }
    }

    /**
     * Uncached, and the query has no ORDER BY, so row order is whatever SQLite returns.
     */
    fun words(char: String): List<KanjiWord> =
        db.rawQuery(
            "SELECT lexeme, surface, reading, kanji_reading, reading_kind, lessons_json " +
                "FROM kanji_word WHERE char = ?",
            arrayOf(char),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(
                    KanjiWord(
                        cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), strings(cursor.getString(5)),
                    ),
                )
            }
        }

    /**
     * Membership is stored as a JSON array, so every `reading_family` row is read and filtered
     * here. A row ("sei", [A, B, C]) with char B gives ("sei", [A, C]).
     */
    fun families(char: String): List<Pair<String, List<String>>> =
        db.rawQuery("SELECT reading, kanji_json FROM reading_family", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val members = strings(cursor.getString(1))
                    if (char in members) add(
                        cursor.getString(0) to members.filterNot { it == char },
                    )
                }
            }
        }

    /**
     * Returns null when no component matches; only the first matching row is read.
     */
    fun componentName(shape: String): String? =
        db.rawQuery("SELECT name FROM component WHERE shape = ?", arrayOf(shape)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    companion object {
        private fun strings(json: String): List<String> {
            val array = JSONArray(json)
            return List(array.length()) { array.getString(it) }
        }

        /**
         * Recurses on `children`, so the nesting depth follows the JSON. A missing or JSON-null
         * `element`/`position` becomes null, and missing `strokes` or `children` become empty
         * lists.
         */
        private fun parts(array: JSONArray): List<KanjiPart> =
            List(array.length()) { i ->
                val part = array.getJSONObject(i)
                KanjiPart(
                    part.optString("element").takeIf { part.has("element") && !part.isNull("element") },
                    part.optString("position").takeIf { part.has("position") && !part.isNull("position") },
                    part.optJSONArray("strokes")?.let { strokes -> List(strokes.length()) { strokes.getInt(it) } }
                        ?: emptyList(),
                    part.optJSONArray("children")?.let(::parts) ?: emptyList(),
                )
            }

        /** Copies the bundled pack into files storage once per digest, verifies it, then opens it read-only. */
        fun open(context: Context): KanjiStore? {
            val root = JSONObject(context.assets.open("pack.json").bufferedReader().use { it.readText() })
            // A manifest without a `kanji` object yields null rather than an error.
            val pack = root.optJSONObject("kanji") ?: return null
            val digest = pack.getString("sha256")
            val corpora = File(context.filesDir, "corpus").apply { mkdirs() }
            // Keyed by the first 16 digest characters, so a changed pack gets a new file and an
            // existing one is reused across launches.
            val active = File(corpora, "kanji-${digest.take(16)}.sqlite")
            if (!active.exists()) {
                // Copying to `.part` first keeps an interrupted copy off the active name; a later
                // launch overwrites it.
                val partial = File(corpora, "${active.name}.part")
                context.assets.open(pack.getString("path")).use { input ->
                    partial.outputStream().use { output -> input.copyTo(output) }
                }
                // Hashes the whole file in memory as lowercase two-digit hex, which must match the
                // manifest text exactly.
                val copied = MessageDigest.getInstance("SHA-256").digest(partial.readBytes())
                    .joinToString("") { "%02x".format(it) }
                check(copied == digest) { "Kanji pack integrity check failed" }
                check(partial.renameTo(active)) { "Cannot activate the kanji pack" }
                // Removes older packs and stray partials, leaving only the active file.
                corpora.listFiles { file -> file.name.startsWith("kanji-") && file != active }
                    ?.forEach(File::delete)
            }
            return KanjiStore(SQLiteDatabase.openDatabase(active.path, null, SQLiteDatabase.OPEN_READONLY))
        }
    }
}
