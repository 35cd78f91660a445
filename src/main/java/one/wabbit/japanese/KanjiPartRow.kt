/*
 * Draws one component row inside a lazy list. It picks the indexed part by list position and
 * checks whether the part's glyph leads to another stored kanji. It then takes a display name from
 * the part, from that kanji's meaning or from the store's component name, in that order. The
 * resolved entry, when there is one, decides both whether the row is clickable and whether the
 * hint line appears.
 */
package one.wabbit.japanese

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * One row of the component list on a kanji's own page. A part whose
 * glyph is itself a kanji the store carries, other than the page's own
 * character, opens that kanji's page on tap; any other part stays inert.
 */
internal class KanjiPartRow(
    private val items: List<IndexedValue<NamedPart>>,
    private val onOpen: (Route) -> Unit,
    private val char: String,
    private val store: KanjiStore,
    private val entry: KanjiEntry,
    private val colors: ColorScheme,
) {
    @Composable
    operator fun LazyItemScope.invoke(position: Int) {
        // The index carried by the IndexedValue can differ from position, and only that index goes
        // into the test tag.
        val (index, part) = items[position]
        // This is null for a glyphless part, for a glyph equal to the page's own character, and
        // for a glyph the store does not return.
        val partEntry = part.glyph?.let { if (it == char) null else store.entry(it) }
        val partName = part.name ?: partEntry?.meaning ?: part.glyph?.let(store::componentName)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .let { modifier ->
                    partEntry?.let {
                        // Placed before padding, so the padded area also takes taps; remember
                        // keeps the same lambda until onOpen or the entry changes.
                        modifier.clickable(
                            onClickLabel = "Open kanji",
                            onClick = remember(onOpen, it) { { onOpen(Route.Kanji(it.char)) } },
                        )
                    } ?: modifier
                }
                .padding(vertical = Space.xs)
                .testTag("part-$index"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This draws the whole page kanji and marks only this part's strokes.
            StrokeGlyph(strokes = entry.strokes, size = 56.dp, marked = part.strokes)
            Spacer(Modifier.width(Space.m))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = buildAnnotatedString {
                        part.glyph?.let { glyph ->
                            withStyle(SpanStyle(localeList = Japanese)) {
                                append(glyph)
                            }
                            // The two-space gap appears only when a name follows the glyph.
                            partName?.let { append("  ") }
                        }
                        // With a glyph but no name, this appends an empty string, so only the
                        // glyph shows.
                        append(partName ?: if (part.glyph == null) "a part without its own character" else "")
                    },
                    style = Roles.body,
                )
                // This uses the same condition as the clickable modifier, so the hint appears
                // exactly on tappable rows.
                if (partEntry != null) {
                    Text("A kanji of its own: tap for its page", color = colors.onSurfaceVariant, style = Roles.meta)
                }
            }
        }
    }
}
