/*
 * Renders one row of a lazy list of words for a given character. The class holds the list and
 * lookup maps shared by every row, and invoke draws the word at an index. Tapping the row passes
 * that word to onOpen. A play button appears only when the word has a read lesson that resolves in
 * lessonById, and it hands that lesson to model.playExample.
 */
package one.wabbit.japanese

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * The fields are only read here, so each row only needs its index passed to invoke.
 */
internal class KanjiWordRow(
    val items: List<KanjiWord>,
    val onOpen: (KanjiWord) -> Unit,
    val readLessons: HashSet<String>,
    val lessonById: Map<String, Lesson>,
    val model: StudyViewModel,
    val colors: ColorScheme,
    val glossOf: Map<String, String>,
    val char: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val w = items[index]
        // First lesson of this word that has already been read, if any.
        val lesson = w.lessons.firstOrNull { it in readLessons }?.let { lessonById[it] }
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(
                onClickLabel = "Open word",
                onClick = remember(onOpen, w) { { onOpen(w) } },
            ).padding(vertical = Space.xs),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(ja(w.surface), style = Roles.translation)
                // The subtitle holds the reading, then the character with its kanji reading and
                // optional kind, then the gloss found by lexeme, joined by dots.
                val sub = buildAnnotatedString {
                    withStyle(SpanStyle(localeList = Japanese)) {
                        append(w.reading)
                    }
                    w.kanjiReading?.let { kr ->
                        append("  ·  ")
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, localeList = Japanese)) {
                            append("$char = $kr")
                        }
                        // Kind is shown only inside the kanjiReading branch, so a kind without
                        // kanjiReading is dropped.
                        w.kind?.let { append(" ($it)") }
                    }
                    glossOf[w.lexeme]?.let { append("  ·  $it") }
                }
                Text(sub, color = colors.onSurfaceVariant, style = Roles.supporting)
            }
            if (lesson != null) IconButton(
                onClick = { model.playExample(lesson) },
                modifier = Modifier.testTag("play-${w.surface}"),
                content = { Icon(Icons.Filled.PlayArrow, contentDescription = "Play ${w.surface}") },
            )
        }
    }
}
