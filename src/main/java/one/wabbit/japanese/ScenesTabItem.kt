/*
 * Renders one scene entry of a lazy list, where each entry pairs a group of lessons with a count
 * of lines seen. The first lesson gives the title, the stage and the route opened on click. The
 * row shows that count against the group size.
 */
package one.wabbit.japanese

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ScenesTabItem(
    val items: List<Pair<List<Lesson>, Int>>,
    val onOpen: (Route) -> Unit,
    val colors: ColorScheme,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        idx: Int,
    ) {
        // seen is shown as given against group.size, so a group of 12 lessons with seen 5 reads "…
        // · 5 of 12 lines read".
        val (group, seen) = items[idx]
        // group must be non-empty, because first() throws on an empty list.
        val head = group.first()
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(onClickLabel = "Open scene", onClick = remember(onOpen, head) { ScenesTabOpenAction(onOpen, head) })
                .padding(vertical = Space.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(head.title, style = Roles.body)
                Text(
                    "${stageLabel(head.stage)} · $seen of ${group.size} lines read",
                    style = Roles.meta,
                    color = colors.onSurfaceVariant,
                )
            }
            // The arrow has no content description, so screen readers skip it and the row's click
            // label carries the meaning.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                null,
                tint = colors.onSurfaceVariant,
            )
        }
    }
}
