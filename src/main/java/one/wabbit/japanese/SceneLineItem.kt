package one.wabbit.japanese

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SceneLineItem(
    index: Int,
    items: List<Lesson>,
    model: StudyViewModel,
) {
    val l = items[index]
    // Scene lines show their speaker; tapping plays this same lesson.
    SentenceRow(l, true) { model.playExample(l) }
}
