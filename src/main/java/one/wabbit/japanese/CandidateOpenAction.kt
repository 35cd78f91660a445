/*
 * Turns a click on a candidate into navigation: grammar items open a grammar route by item id, and
 * other items open a word route through a lexeme lookup.
 */
package one.wabbit.japanese

internal class CandidateOpenAction(
    val grammar: Boolean,
    val onOpen: (Route) -> Unit,
    val candidate: Candidate,
    val lexemeOf: Map<String, String>,
) : () -> Unit {
    override fun invoke() {
        if (grammar) {
            onOpen(Route.Grammar(candidate.estimate.kc.item.id))
        } else {
            // Items without a lexeme id are not opened.
            lexemeOf[candidate.estimate.kc.item.id]?.let { onOpen(Route.Word(it)) }
        }
    }
}
