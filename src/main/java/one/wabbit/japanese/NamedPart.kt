/*
 * Pairs an optional glyph and name with a set of integer strokes.
 */
package one.wabbit.japanese

internal data class NamedPart(val glyph: String?, val name: String?, val strokes: Set<Int>)
