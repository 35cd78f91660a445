/*
 * Gives a file's whole text, or null when the file does not exist.
 */
package one.wabbit.japanese

import java.io.File

/**
 * Kotlin's readText decodes the bytes as UTF-8 by default.
 */
internal fun File.readTextOrNull() = if (exists()) readText() else null
