/*
 * A click action that opens the word route for a fixed id.
 */
package one.wabbit.japanese

internal class WordIdOpenAction(
    val onOpen: (Route) -> Unit,
    val id: String,
) : () -> Unit {
    override fun invoke() = onOpen(Route.Word(id))
}
