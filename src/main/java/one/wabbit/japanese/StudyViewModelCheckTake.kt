/*
 * Reads a file's samples into a float array through VoiceCapture.
 */
package one.wabbit.japanese

import java.io.File

internal fun takeSamples(file: File): FloatArray = VoiceCapture.samples(file)
