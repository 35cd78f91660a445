package one.wabbit.japanese

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.io.InputStreamReader

/**
 * The **wordings** for example sentences: for every sentence marked suitable, the alternative wordings,
 * each carrying its own register, words and meanings. Read from `wordings.json`, and only when the file's
 * release matches the one asked for.
 */
class Wordings private constructor(
    private val raw: Map<String, List<Raw>>,
    private val built: Map<String, List<Wording>>
) {
    /** Wordings already in their derived form, returned verbatim. */
    constructor(bySentence: Map<String, List<Wording>>) : this(emptyMap(), bySentence)

    /**
     * Built wordings take precedence over raw ones. Returns null for a sentence that was never
     * kept.
     */
    fun of(lessonId: String): List<Wording>? =
        built[lessonId] ?: raw[lessonId]?.map { it.wording() }

    /**
     * True even when the kept alternatives list is empty.
     */
    fun suitable(lessonId: String): Boolean = lessonId in built || lessonId in raw

    /** One alternative as read from the file, built into a [Wording] on demand. */
    private class Raw(
        val text: String,
        val register: String,
        val spans: IntArray,           // flat [start, end, ...] pairs, aligned with readings
        val readings: Array<String>,   // reading per word
        val meanings: Array<String?>,  // meaning per word, null if absent
        val natural: Boolean,
        val why: String,
        val prefer: Int,
    ) {
        /**
         * Built anew on every call and never cached, so each call to of returns fresh Word
         * objects. Spans must hold two ints per reading, and meanings one per reading.
         */
        fun wording(): Wording = Wording(
            text, register,
            readings.indices.map { i ->
                val s = spans[2 * i]; val e = spans[2 * i + 1]
                // Spans count code points, not chars, so offsetByCodePoints maps them to UTF-16
                // indices; after a surrogate pair at the start, span [1, 2] becomes chars [2, 3].
                word(s, e, text.substring(text.offsetByCodePoints(0, s), text.offsetByCodePoints(0, e)),
                    readings[i], meanings[i])
            },
            natural, why, prefer,
        )
    }

    companion object {
        const val FILE = "wordings.json"

        val Empty = Wordings(emptyMap())

        /** Reads `<assets>/wordings.json`; a missing or unreadable asset yields [Empty]. */
        fun load(context: Context, release: String): Wordings {
            return try {
                // use closes the asset stream on both success and failure.
                context.assets.open(FILE).use { stream ->
                    read(JsonReader(InputStreamReader(stream, Charsets.UTF_8)), release)
                }
            } catch (e: IOException) {
                Empty
            }
        }

        // ─── Parsing ─────────────────────────────────────────────────────────────
        // Streamed with JsonReader, one sentence's wordings at a time.

        @Throws(IOException::class)
        private fun read(reader: JsonReader, release: String): Wordings {
            val raw = HashMap<String, List<Raw>>()
            // Interner for the registers and meanings that repeat across sentences.
            val interned = HashMap<String, String>()
            // The release may appear before or after sentences. If it is absent, fileRelease stays
            // null, never equals release, and the result is Empty.
            var fileRelease: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "release" -> fileRelease = reader.nextString()
                    "sentences" -> {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            val lessonId = reader.nextName()
                            val alternatives = ArrayList<Raw>()
                            var suitable = false
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "suitable" -> suitable = reader.nextBoolean()
                                    "alternatives" -> {
                                        reader.beginArray()
                                        while (reader.hasNext()) alternatives.add(alternative(reader, interned))
                                        reader.endArray()
                                    }
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            // A sentence not marked suitable is dropped even if it has
                            // alternatives. A repeated lessonId replaces the earlier entry.
                            if (suitable) raw[lessonId] = alternatives
                        }
                        reader.endObject()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // A file for another release is dropped whole.
            return if (fileRelease == release) Wordings(raw, emptyMap()) else Empty
        }

        /** One alternative, read flat and built into words later in [Raw.wording]: register and meanings are
         *  interned, and a word's span is kept as two ints rather than as a substring. */
        @Throws(IOException::class)
        private fun alternative(reader: JsonReader, interned: MutableMap<String, String>): Raw {
            // Absent fields fall back to these defaults: empty text, natural, and prefer -1.
            var text = ""; var register = ""; var natural = true; var why = ""; var prefer = -1
            val spans = ArrayList<Int>()
            val readings = ArrayList<String>()
            val meanings = ArrayList<String?>()
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "text" -> text = reader.nextString()
                    "register" -> register = reader.nextString().let { s -> interned.getOrPut(s) { s } }
                    "natural" -> natural = reader.nextBoolean()
                    "why" -> why = reader.nextString()
                    "prefer" -> prefer = reader.nextInt()
                    "words" -> {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // A word missing start or end gets 0, which can give an empty span and
                            // an empty surface.
                            var start = 0; var end = 0; var reading = ""; var meaning: String? = null
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "start" -> start = reader.nextInt()
                                    "end" -> end = reader.nextInt()
                                    "reading" -> reading = reader.nextString()
                                    "meaning" -> meaning = if (reader.peek() == JsonToken.NULL) {
                                        reader.nextNull()
                                        null
                                    } else {
                                        reader.nextString().let { s -> interned.getOrPut(s) { s } }
                                    }
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            // All three lists grow together, one entry per word, keeping spans at
                            // exactly twice the length of readings and meanings.
                            spans += start; spans += end; readings += reading; meanings += meaning
                        }
                        reader.endArray()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return Raw(text, register, spans.toIntArray(), readings.toTypedArray(),
                meanings.toTypedArray(), natural, why, prefer)
        }

        // ─── Derivation ──────────────────────────────────────────────────────────

        /** The word `surface` carries `reading`, with `meaning` (or an empty gloss) as its meaning; its lexeme
         *  has no connection lists. */
        fun word(start: Int, end: Int, surface: String, reading: String, meaning: String?): Word {
            // 0x3400..0x9FFF spans CJK Unified Ideographs Extension A and the main block. The test
            // runs per UTF-16 char.
            val hasKanji = surface.any { it.code in 0x3400..0x9FFF }
            val lexeme = Lexeme("", null, reading, surface, emptyList(), emptyList())
            val meaningValue = Meaning(meaning ?: "", "", null, surface)
            return Word(start, end, surface, reading, "", surface, "", hasKanji, lexeme, meaningValue)
        }
    }
}
