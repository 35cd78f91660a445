/*
 * Renders one lazy-list row for a grammar page. The id at the given index is looked up in the
 * corpus book and the estimates map, and the stored read hash in reads decides whether the row
 * shows a checkmark, an "updated" note or neither. Tapping the row passes a grammar route for that
 * id to onOpen. Because reads.value is read during composition, a change to that state recomposes
 * the row.
 */
package one.wabbit.japanese

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Row content for one grammar page in the grammar tab list. */
internal class GrammarTabItem(
    private val items: List<String>,
    private val corpus: Corpus,
    private val estimates: Map<String, ItemEstimate>,
    private val onOpen: (Route) -> Unit,
    private val reads: State<Map<String, Int>>,
    private val colors: ColorScheme,
    private val lang: String,
) {
    /**
     * Called from a lazy list's item content with the item's index; index must be within items,
     * and getValue throws if the id has no page in corpus.book.pages.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val id: String = items[index]
        val page: GrammarPage = corpus.book.pages.getValue(id)
        val est: ItemEstimate? = estimates[id]
        // A page counts as met only when an estimate exists and has at least one observation, so
        // an estimate with zero observations is treated like a missing one.
        val observed: Boolean = est != null && est.observations > 0

        // Null means the page has never been read; otherwise it is the content hash recorded when
        // the page was read, compared with the current hash below.
        val readHash: Int? = reads.value[id]

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClickLabel = "Open page", onClick = { onOpen(Route.Grammar(id)) })
                .padding(vertical = Space.s)
                .testTag("grammar-row-${id}"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = lessonText(page.title, lang),
                    modifier = Modifier
                        .weight(weight = 1.0f, fill = false),
                    color = if (observed) {
                        colors.onSurface
                    } else {
                        colors.onSurfaceVariant
                    },
                    style = Roles.body,
                )
                // The checkmark shows only when the stored hash equals the current content hash,
                // for example when both are 42.
                if (readHash != null && readHash == page.contentHash) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = "Read",
                        modifier = Modifier
                            .padding(
                                start = Space.xs,
                            )
                            .size(16.dp)
                            .testTag("grammar-read-$id"),
                        tint = colors.primary,
                    )
                }
            }
            // This mirrors the check above: a read page whose content hash has changed shows this
            // note instead of the checkmark, so at most one of the two appears.
            if (readHash != null && readHash != page.contentHash) {
                Text(
                    text = "Updated since you read it",
                    modifier = Modifier.testTag("grammar-updated-$id"),
                    color = colors.primary,
                    style = Roles.meta,
                )
            }
            Text(
                text = page.summary,
                color = colors.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = Roles.supporting,
            )
            // The non-null assertion holds because observed is true only when est is non-null.
            if (observed) {
                ProbabilityBar(
                    est!!.mastered,
                    est.mastered,
                    est.mastered,
                    4,
                    merge = false,
                )
            } else {
                Text(
                    text = "not met yet",
                    color = colors.onSurfaceVariant,
                    style = Roles.meta,
                )
            }
        }
    }
}
