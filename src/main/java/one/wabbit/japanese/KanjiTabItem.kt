/*
 * Renders one row of a lazy kanji list as a tappable line showing the glyph, its meaning and, when
 * the character is not in the met set, a "not met yet" note. Each call of invoke looks up the row
 * by index and sets both text colors from its met status. Taps go through a remembered
 * KanjiTabRowOpen built from onOpen and the row.
 */
package one.wabbit.japanese

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class KanjiTabItem(
    private val items: List<KanjiRow>,
    private val met: Set<String>,
    private val onOpen: (Route) -> Unit,
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, indexInList: Int) {
        // indexInList must lie within items, or this lookup throws IndexOutOfBoundsException.
        val row = items[indexInList]
        // Exact string membership: with met = {"日"}, a row whose char is "日" counts as met.
        val isMet = row.char in met
        // Unmet kanji are drawn in the muted variant color
        val labelColor = if (isMet) colors.onSurface else colors.onSurfaceVariant
        val meaningColor = if (isMet) colors.onSurface else colors.onSurfaceVariant
        // Keyed on onOpen and row, so the click handler is rebuilt only when either one changes.
        val onOpenKanjiRow = remember(onOpen, row) { KanjiTabRowOpen(onOpen, row) }
        val kanjiAnnotated = ja(row.char)
        // The 56dp minimum height sets the tap target, and padding comes after clickable so the
        // padded area still responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(
                    onClickLabel = "Open kanji",
                    onClick = onOpenKanjiRow,
                )
                .padding(vertical = Space.xs)
                .testTag("kanji-row-${row.char}"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = kanjiAnnotated,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.width(56.dp),
                color = labelColor,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = row.meaning,
                    style = Roles.body,
                    color = meaningColor,
                )
                if (!isMet) {
                    Text(
                        text = "not met yet",
                        style = Roles.meta,
                        color = colors.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
