package one.wabbit.japanese

/**
 * Data-class equality covers every field, including the words and grammar lists, so lessons that
 * differ only in audio metadata are unequal.
 */
data class Lesson(
    val id: String,
    val position: Int,
    val groupId: String,
    val title: String,
    val setting: String,
    val relationship: String,
    val speaker: String,
    val stage: String,
    val text: String,
    val translation: String,
    val endingStyle: String,
    val spokenUse: String,
    val usageNote: String,
    val words: List<Word>,
    val grammar: List<GrammarNote>,
    val audioPath: String,
    val audioHash: String = "",
    val audioQuality: String = "Model checked; human listening pending",
    val language: String = "ja",
) {
    /** The lesson's word meanings and grammar points, each once, as the learner model's items. */
    fun items(): List<Item> =
        (words.map { Item.word(it.meaning.id) } + grammar.map { Item.grammar(it.key) }).distinct()
}

/** [Lesson.items] in the form that the view model calls. */
fun items(lesson: Lesson): List<Item> = lesson.items()
