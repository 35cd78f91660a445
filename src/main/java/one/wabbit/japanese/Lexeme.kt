/*
 * Groups reading, headword, kanji and senses under an id; entry and rank may be null.
 */
package one.wabbit.japanese

data class Lexeme(
    val id: String,
    val entry: String?,
    val reading: String,
    val headword: String,
    val kanji: List<String>,
    val senses: List<Sense>,
    val rank: Int? = null,
    val spellings: List<Spelling> = emptyList(),
)
