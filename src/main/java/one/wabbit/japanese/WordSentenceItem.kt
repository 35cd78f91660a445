/*
 * Renders one sentence row for a lazy list and plays its lesson when tapped.
 */
package one.wabbit.japanese

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.WordSentenceItem(
    index: Int,
    items: List<Pair<Lesson, *>>,
    model: StudyViewModel,
) {
    // Only the lesson half of each pair is used.
    val (l, _) = items[index]
    SentenceRow(l) { model.playExample(l) }
}
