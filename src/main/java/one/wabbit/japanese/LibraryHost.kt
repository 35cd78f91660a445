package one.wabbit.japanese

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Draws the route on top of the stack over Home or the study screen; system back pops it. */
@Composable
fun LibraryHost(
    route: Route,
    model: StudyViewModel,
    open: (Route) -> Unit,
    back: () -> Unit,
    switch: (LibraryTab) -> Unit,
    chooseEdition: (Edition) -> Unit,
) {
    BackHandler(onBack = back)
    // Every library screen reads the corpus; Home offers the library only once it has loaded.
    val corpus = model.corpusOrNull()
    when {
        route == Route.Settings -> SettingsScreen(model, onEdition = chooseEdition, onBack = back)
        corpus == null -> Surface(Modifier.fillMaxSize()) {
            Text(
                "Your course is still loading.",
                modifier = Modifier.padding(Space.gutter),
                style = Roles.supporting,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        route is Route.Library -> LibraryScreen(model, corpus, route.tab, switch, open, back)
        route is Route.Grammar -> GrammarPageScreen(route.slug, corpus, model, open, back)
        route is Route.Kanji -> KanjiPageScreen(route.char, corpus, model, open, back)
        route is Route.Scene -> ScenePageScreen(route.group, corpus, model, open, back)
        route is Route.Word -> WordPageScreen(route.lexeme, corpus, model, open, back)
    }
}
