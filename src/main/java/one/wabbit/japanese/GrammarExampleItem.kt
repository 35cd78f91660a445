/*
 * Renders one grammar example row in a lazy list, passing the page slug; tapping plays that
 * example.
 */
package one.wabbit.japanese

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.GrammarExampleItem(
    index: Int,
    items: List<Lesson>,
    page: GrammarPage,
    model: StudyViewModel,
) {
    val ex = items[index]
    ExampleRow(ex, page.slug) { model.playExample(ex) }
}
