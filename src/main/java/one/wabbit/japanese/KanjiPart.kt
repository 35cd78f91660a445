package one.wabbit.japanese

/** One node in a kanji's decomposition tree. */
data class KanjiPart(
    /** Component of this node; may be a CDP code instead of a real glyph. */
    val element: String?,
    val position: String?,
    val strokes: List<Int>,
    val children: List<KanjiPart>,
) {
    /** The element, unless it is missing or a CDP code. */
    val glyph: String? get() = element?.takeIf { !it.startsWith("CDP") }
}
