/*
 * Saves lessons and their redirects to a binary file and loads them back. `write` first collects
 * each distinct lexeme and meaning by id in first-seen order. It then writes every table into an
 * in-memory body, giving each string an index the first time it is used. Only after that does it
 * write the header, the finished string table and the body to a temporary file, which it renames
 * over the target. `read` walks the same field order, turning integers back into strings, lexemes
 * and meanings through the arrays it has already built, so any change to the field order must be
 * made in both methods.
 */
package one.wabbit.japanese

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

/**
 * Binary snapshot of the parsed lessons and their redirects. The layout is a
 * shared string table, then the lexeme, meaning, lesson and redirect tables
 * that refer into it.
 */
object CorpusSnapshot {
    /**
     * `read` checks this value and `FORMAT` first, and returns null if either differs.
     */
    private const val MAGIC = 0x4A50434F        // "JPCO"
    private const val FORMAT = 1

    /** Every lesson together with the redirects that complete it. */
    class Contents(val lessons: List<Lesson>, val redirects: Map<String, String>)

    fun write(file: File, lessons: List<Lesson>, redirects: Map<String, String>) {
        /**
         * Strings are indexed only as the body is written, so the table is complete only after the
         * body exists; this is why the body is buffered in memory and the table is written ahead
         * of it.
         */
        val strings = LinkedHashMap<String, Int>()
        val lexemes = LinkedHashMap<String, Pair<Int, Lexeme>>()
        val meanings = LinkedHashMap<String, Pair<Int, Meaning>>()
        for (lesson in lessons)
            for (word in lesson.words) {
                // `getOrPut` keeps the first lexeme seen for each id, and its index is the map
                // size before insertion. The first distinct id gets 0 and the next gets 1; a later
                // word with an already-seen id reuses that index even if its object differs.
                lexemes.getOrPut(word.lexeme.id) { lexemes.size to word.lexeme }
                meanings.getOrPut(word.meaning.id) { meanings.size to word.meaning }
            }

        /**
         * The 32 MiB is only the starting capacity; the buffer grows past it when needed.
         */
        val body = ByteArrayOutputStream(32 * 1024 * 1024)
        DataOutputStream(body).run {
            writeInt(lexemes.size)
            for ((_, lexeme) in lexemes.values) {
                writeStr(strings, lexeme.id); writeStrOrNull(strings, lexeme.entry)
                writeStr(strings, lexeme.reading); writeStr(strings, lexeme.headword)
                writeStrs(strings, lexeme.kanji)
                writeInt(lexeme.senses.size)
                for (sense in lexeme.senses) {
                    writeInt(sense.n); writeStrs(strings, sense.glosses)
                    writeStrs(strings, sense.tags); writeStrs(strings, sense.info)
                }
                // A null rank is stored as -1, and `read` turns any negative value back into null.
                writeInt(lexeme.rank ?: -1)
                writeInt(lexeme.spellings.size)
                for (spelling in lexeme.spellings) {
                    writeStr(strings, spelling.text); writeBoolean(spelling.common)
                    writeBoolean(spelling.ambiguous)
                }
            }
            writeInt(meanings.size)
            for ((_, meaning) in meanings.values) {
                writeStr(strings, meaning.id); writeStr(strings, meaning.lexeme)
                // The flag tells `read` whether a sense exists. The int is written even when the
                // sense is null, as 0, so every meaning record has the same shape.
                writeBoolean(meaning.sense != null); writeInt(meaning.sense ?: 0)
                writeStr(strings, meaning.label)
            }
            writeInt(lessons.size)
            for (lesson in lessons) {
                writeStr(strings, lesson.id); writeInt(lesson.position)
                writeStr(strings, lesson.groupId); writeStr(strings, lesson.title)
                writeStr(strings, lesson.setting); writeStr(strings, lesson.relationship)
                writeStr(strings, lesson.speaker); writeStr(strings, lesson.stage)
                writeStr(strings, lesson.text); writeStr(strings, lesson.translation)
                writeStr(strings, lesson.endingStyle); writeStr(strings, lesson.spokenUse)
                writeStr(strings, lesson.usageNote)
                writeStr(strings, lesson.audioPath)
                writeStr(strings, lesson.audioHash)
                writeStr(strings, lesson.audioQuality)
                writeStr(strings, lesson.language)
                writeInt(lesson.words.size)
                for (word in lesson.words) {
                    writeInt(word.start); writeInt(word.end)
                    writeStr(strings, word.surface); writeStr(strings, word.reading)
                    writeStr(strings, word.romaji); writeStr(strings, word.lemma)
                    writeStr(strings, word.gloss); writeBoolean(word.ruby)
                    // Words refer to lexemes and meanings by table index. `getValue` cannot miss
                    // here, because the first loop inserted every word's lexeme and meaning.
                    writeInt(lexemes.getValue(word.lexeme.id).first)
                    writeInt(meanings.getValue(word.meaning.id).first)
                    writeStr(strings, word.ipa)
                }
                writeInt(lesson.grammar.size)
                for (note in lesson.grammar) {
                    writeStr(strings, note.name); writeStr(strings, note.formation)
                    writeStr(strings, note.explanation); writeStr(strings, note.note)
                    writeStr(strings, note.key); writeInt(note.evidence.size)
                    // Both ends are inclusive, and `read` rebuilds each range with `..`.
                    for (range in note.evidence) { writeInt(range.first); writeInt(range.last) }
                }
            }
            writeInt(redirects.size)
            for ((text, key) in redirects) { writeStr(strings, text); writeStr(strings, key) }
        }

        /**
         * The temporary file sits in the same directory as the target, so the final step is a
         * rename within one directory.
         */
        val temporary = File(file.parentFile, file.name + ".part")
        try {
            DataOutputStream(BufferedOutputStream(FileOutputStream(temporary), 64 * 1024)).use { out ->
                out.writeInt(MAGIC); out.writeInt(FORMAT)
                out.writeInt(strings.size)
                for (text in strings.keys) {
                    val bytes = text.toByteArray(Charsets.UTF_8)
                    out.writeInt(bytes.size); out.write(bytes)
                }
                body.writeTo(out)
            }
            // If the rename fails, the target is left untouched. The `finally` block removes the
            // partial file either way; after a successful rename nothing is left at that path to
            // delete.
            if (!temporary.renameTo(file)) throw IOException("Cannot save the corpus snapshot")
        } finally {
            temporary.delete()
        }
    }

    /**
     * The index is the table size at first insertion, so the strings "a", "b", "a" are written as
     * 0, 1, 0.
     */
    private fun stringIndex(strings: LinkedHashMap<String, Int>, value: String) =
        strings.getOrPut(value) { strings.size }

    private fun DataOutputStream.writeStr(strings: LinkedHashMap<String, Int>, value: String) {
        writeInt(stringIndex(strings, value))
    }

    private fun DataOutputStream.writeStrOrNull(strings: LinkedHashMap<String, Int>, value: String?) {
        // -1 marks null; `strOrNull` in `read` treats any negative index as null.
        writeInt(if (value == null) -1 else stringIndex(strings, value))
    }

    private fun DataOutputStream.writeStrs(strings: LinkedHashMap<String, Int>, values: List<String>) {
        writeInt(values.size); for (value in values) writeStr(strings, value)
    }

    /** Null when the file is missing, unreadable or damaged. */
    fun read(file: File): Contents? {
        // A missing path, or one that is a directory, returns null before any bytes are read.
        if (!file.isFile) return null
        val buffer = try {
            ByteBuffer.wrap(file.readBytes())
        } catch (exception: IOException) { return null }
        return try {
            if (buffer.int != MAGIC || buffer.int != FORMAT) return null
            // Each string is a byte length followed by UTF-8 bytes, and `count` checks every
            // length against the bytes left.
            val strings = Array(buffer.count()) {
                val bytes = ByteArray(buffer.count()); buffer.get(bytes)
                String(bytes, Charsets.UTF_8)
            }
            // Each helper reads one int and looks it up in `strings`. An out-of-range index throws
            // `ArrayIndexOutOfBoundsException`, which the `IndexOutOfBoundsException` handler
            // below catches.
            fun ByteBuffer.str() = strings[int]
            fun ByteBuffer.strOrNull() = int.let { if (it < 0) null else strings[it] }
            fun ByteBuffer.strs() = Array(count()) { str() }.toList()
            // Any nonzero byte counts as true; `writeBoolean` only writes 1 or 0.
            fun ByteBuffer.boolean() = get().toInt() != 0

            val lexemes = Array(buffer.count()) {
                Lexeme(
                    id = buffer.str(), entry = buffer.strOrNull(), reading = buffer.str(),
                    headword = buffer.str(), kanji = buffer.strs(),
                    senses = Array(buffer.count()) {
                        // Kotlin evaluates arguments left to right, so these reads consume n,
                        // glosses, tags and info in the order `write` emitted them.
                        Sense(buffer.int, buffer.strs(), buffer.strs(), buffer.strs())
                    }.toList(),
                    rank = buffer.int.takeIf { it >= 0 },
                    spellings = Array(buffer.count()) {
                        Spelling(buffer.str(), buffer.boolean(), buffer.boolean())
                    }.toList()
                )
            }
            val meanings = Array(buffer.count()) {
                // The flag is read before the int, and the int is always consumed so the cursor
                // stays aligned; it is kept only when the flag is set.
                Meaning(
                    buffer.str(), buffer.str(),
                    buffer.boolean().let { hasSense -> buffer.int.takeIf { hasSense } },
                    buffer.str()
                )
            }
            val lessons = Array(buffer.count()) {
                // Word records index into `lexemes` and `meanings`, which are already filled
                // because their tables come before the lessons.
                Lesson(
                    id = buffer.str(), position = buffer.int, groupId = buffer.str(),
                    title = buffer.str(), setting = buffer.str(), relationship = buffer.str(),
                    speaker = buffer.str(), stage = buffer.str(), text = buffer.str(),
                    translation = buffer.str(), endingStyle = buffer.str(),
                    spokenUse = buffer.str(), usageNote = buffer.str(),
                    audioPath = buffer.str(), audioHash = buffer.str(),
                    audioQuality = buffer.str(), language = buffer.str(),
                    words = Array(buffer.count()) { Word(
                        start = buffer.int, end = buffer.int, surface = buffer.str(),
                        reading = buffer.str(), romaji = buffer.str(), lemma = buffer.str(),
                        gloss = buffer.str(), ruby = buffer.boolean(),
                        lexeme = lexemes[buffer.int], meaning = meanings[buffer.int],
                        ipa = buffer.str()
                    ) }.toList(),
                    grammar = Array(buffer.count()) { GrammarNote(
                        name = buffer.str(), formation = buffer.str(),
                        explanation = buffer.str(), note = buffer.str(), key = buffer.str(),
                        evidence = Array(buffer.count()) { buffer.int..buffer.int }.toList()
                    ) }.toList(),
                )
            }
            val redirects = HashMap<String, String>()
            // In the indexed assignment the key is read before the value. If a key repeats, the
            // later pair wins.
            repeat(buffer.count()) { redirects[buffer.str()] = buffer.str() }
            // Trailing bytes after the last table count as damage, as does a short read.
            if (buffer.hasRemaining()) return null
            Contents(lessons = lessons.toList(), redirects = redirects)
        } catch (exception: Damaged) {
            null
        } catch (exception: BufferUnderflowException) {
            null
        } catch (exception: IndexOutOfBoundsException) {
            null
        } catch (exception: IllegalArgumentException) {
            null
        }
    }

    /**
     * This is thrown only by `count`, when a length or count cannot fit in the remaining bytes.
     */
    private class Damaged : Exception()

    /** A count checked against the bytes left, so a cut file cannot allocate. */
    private fun ByteBuffer.count(): Int {
        val value = int
        /**
         * With 4 bytes left, a stored count of 10 is rejected. No count can exceed the file's
         * remaining size, which caps every array allocation even for a truncated or corrupted
         * file.
         */
        if (value < 0 || value > remaining()) throw Damaged()
        return value
    }
}
