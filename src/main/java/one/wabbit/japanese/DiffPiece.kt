package one.wabbit.japanese

/** A run of expected-sentence characters shown as right or wrong. */
data class DiffPiece(val text: String, val correct: Boolean)
