package one.wabbit.japanese

import android.util.JsonReader
import android.util.JsonToken
import java.io.StringReader

// The speaker marker the corpus uses for a set exercise
// rather than a conversation line.
const val SET_SPEAKER = "\u2014"

/**
 * A set exercise: a lesson whose speaker is [SET_SPEAKER].
 */
val Lesson.inSet: Boolean
    get() = speaker == SET_SPEAKER

/**
 * The speaker's name for the label above the line, or null
 * for a set exercise or a speaker longer than two characters.
 */
val Lesson.lineLabel: String?
    get() = speaker.takeIf { !inSet && it.length <= 2 }

/**
 * The line's headline: the speaker-prefixed title where there
 * is a line label, the title alone otherwise.
 */
val Lesson.headline: String
    get() = if (inSet || lineLabel == null) title else "$speaker \u00b7 $title"

/**
 * Pack fields that must be present; an absent one fails with
 * an [IllegalStateException] naming the field.
 */
internal fun <T> T?.required(field: String): T = checkNotNull(this) { "Corpus pack: missing $field" }

/**
 * Runs [read] on a fresh reader over this string. The reader
 * always closes, also when [read] throws.
 */
private inline fun <T> String.json(read: JsonReader.() -> T): T = JsonReader(StringReader(this)).use { it.read() }

// Tolerant reads: an explicit null reads as absent rather
// than a crash.
internal fun JsonReader.nextStringOrNull(): String? {
    if (peek() == JsonToken.NULL) {
        // nextNull consumes the null so the reader moves past it; returning without it would leave
        // the token for the next read.
        nextNull()
        return null
    }
    return nextString()
}

internal fun JsonReader.nextIntOrNull(): Int? {
    if (peek() == JsonToken.NULL) {
        nextNull()
        return null
    }
    return nextInt()
}

internal fun JsonReader.nextBooleanOr(default: Boolean): Boolean {
    if (peek() == JsonToken.NULL) {
        nextNull()
        // Unlike the two readers above, a null gives the caller's default rather than null.
        return default
    }
    return nextBoolean()
}

/**
 * Reads a JSON array of strings, each passed through [intern].
 * [required] decides the null case: an optional field reads
 * null as empty, a required one fails on it (= same as objects
 * below).
 */
internal fun JsonReader.strings(intern: (String) -> String, required: Boolean = false): List<String> {
    // With required set, a null falls through to beginArray, which throws.
    if (!required && peek() == JsonToken.NULL) {
        nextNull()
        return emptyList()
    }
    val out = mutableListOf<String>()
    beginArray()
    while (hasNext()) {
        // Each element must be a string, so a null element fails here even when the array is
        // optional.
        out.add(intern(nextString()))
    }
    endArray()
    return out
}

private inline fun <T> JsonReader.objects(required: Boolean = false, read: JsonReader.() -> T): List<T> {
    // A required array fails when null; only an optional one
    // reads null as empty.
    if (!required && peek() == JsonToken.NULL) {
        nextNull()
        return emptyList()
    }
    val out = mutableListOf<T>()
    beginArray()
    while (hasNext()) {
        // read must consume exactly one element, or hasNext and endArray lose step with the array.
        out.add(read())
    }
    endArray()
    return out
}
