package one.wabbit.japanese

/** A written form of a word, with whether it is common and whether it is ambiguous. */
data class Spelling(val text: String, val common: Boolean, val ambiguous: Boolean)
