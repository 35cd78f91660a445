package one.wabbit.japanese

/** A recall card and the lessons chosen with it. */
data class RecallChoice(val card: String, val lessons: List<String>)
