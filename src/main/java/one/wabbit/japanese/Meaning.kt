/*
 * Data class holding an id, lexeme, optional sense number and label.
 */
package one.wabbit.japanese

data class Meaning(
    val id: String,
    val lexeme: String,
    val sense: Int?,
    val label: String,
)
