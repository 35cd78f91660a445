/*
 * Renders the candidate at a lazy-list index as an item row, with a CandidateOpenAction handling
 * its click.
 */
package one.wabbit.japanese

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class EdgeItem(
    val items: List<Candidate>,
    val lang: String,
    val corpus: Corpus,
    val onOpen: (Route) -> Unit,
    val lexemeOf: Map<String, String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        idx: Int,
    ) {
        val c = items[idx]
        val grammar = c.estimate.kc.item.kind == Item.Kind.Grammar
        // The keyed remember keeps one click action across recompositions and rebuilds it only
        // when grammar, onOpen, the candidate or the lexeme map changes.
        ItemRow(c.estimate, lang, title(c.estimate, corpus), onClick = remember(grammar, onOpen, c, lexemeOf) { CandidateOpenAction(grammar, onOpen, c, lexemeOf) })
    }
}
