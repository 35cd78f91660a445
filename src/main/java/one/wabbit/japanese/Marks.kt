/*
 * Shared string constants naming three marks, each spelled like its constant.
 */
package one.wabbit.japanese

object Marks {
    const val UNKNOWN_WORD = "UnknownWord"
    const val UNCLEAR_GRAMMAR = "UnclearGrammar"
    const val UNDONE = "Undone"
}
