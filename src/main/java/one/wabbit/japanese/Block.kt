/*
 * Sealed set of document block kinds, so a when over Block can be exhaustive.
 */
package one.wabbit.japanese

sealed interface Block {
    data class Heading(val text: String) : Block
    data class Paragraph(val runs: List<Run>) : Block
    data class Bullets(val items: List<List<Run>>) : Block
    /**
     * A cell is a List<Run>, and a row is a list of cells.
     */
    data class Table(val header: List<List<Run>>, val rows: List<List<List<Run>>>) : Block
}
